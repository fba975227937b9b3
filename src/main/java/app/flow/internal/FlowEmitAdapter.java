package app.flow.internal;

import app.channel.ChannelSink;
import app.channel.ProducerChannel;
import app.flow.FlowCollector;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class FlowEmitAdapter implements FlowCollector {
    public final ChannelSink sink;

    public FlowEmitAdapter(ProducerChannel sink) {
        this.sink = sink;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        Object sent = this.sink.send(value, continuation);
        // Any result other than suspension becomes Unit, the value emit returns once it completes.
        return sent == CoroutineSingletons.COROUTINE_SUSPENDED ? sent : Unit.INSTANCE;
    }
}
