package app.channel;

import kotlin.coroutines.Continuation;

/**
 * Somewhere a producer sends values to.
 */
public interface ChannelSink {
    /**
     * Returns COROUTINE_SUSPENDED while the value waits for room.
     */
    Object send(Object value, Continuation continuation);
}
