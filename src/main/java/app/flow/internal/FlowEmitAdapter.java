/*
 * Adapts a SendChannel to the collector interface, so each emitted value is sent into the channel.
 */
package app.flow.internal;

import app.flow.FlowCollector;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.channels.SendChannel;

public final class FlowEmitAdapter implements FlowCollector {
    public final SendChannel sink;

    public FlowEmitAdapter(SendChannel sink) {
        this.sink = sink;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        Object sent = this.sink.send(value, continuation);
        // Send suspends while the channel has no room; that marker is passed on, otherwise Unit.
        return sent == CoroutineSingletons.COROUTINE_SUSPENDED ? sent : Unit.INSTANCE;
    }
}
