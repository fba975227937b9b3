package app.channel;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.channels.SendChannel;

/**
 * The producer's end of a kotlinx channel.
 */
public final class ProducerChannel implements ChannelSink {
    public final SendChannel channel;

    public ProducerChannel(SendChannel channel) {
        this.channel = channel;
    }

    @Override
    public Object send(Object value, Continuation continuation) {
        return this.channel.send(value, continuation);
    }
}
