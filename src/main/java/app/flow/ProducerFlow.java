/*
 * Collects an upstream flow in a launched producer coroutine that sends into a channel, while the
 * caller's coroutine drains that channel with emitAllFromChannel. Both run inside one
 * coroutineScope, so collect returns only after both have ended. The producer's completion closes
 * the channel, and the consumer cancels the channel when it stops or fails, so neither side
 * outlives the other. collectTo is the producer's body, a state machine in the same style as
 * emitAllFromChannel.
 */
package app.flow;

import app.flow.internal.FlowEmitAdapter;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;
import kotlinx.coroutines.channels.SendChannel;

/**
 * A flow whose values a producer coroutine collects upstream and hands on through a channel.
 */
public final class ProducerFlow implements FlowTransform {
    public final FlowTransform flow;
    public final CoroutineContext context;
    public final int capacity;
    public final BufferOverflow overflow;

    public ProducerFlow(FlowTransform flow, CoroutineContext context, int capacity, BufferOverflow overflow) {
        this.flow = flow;
        this.context = context;
        this.capacity = capacity;
        this.overflow = overflow;
    }

    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        // The producer is a child of this scope, which returns once both sides have finished
        return CoroutineScopeKt.coroutineScope((scope, scopeContinuation) -> {
            // capacity and overflow set how far the producer may run ahead of the collector, and
            // what happens to values when the buffer is full.
            Channel channel = ChannelKt.Channel(this.capacity, this.overflow, null);
            // ATOMIC start keeps the producer from being cancelled before its body begins, so its
            // completion handler always runs and closes the channel.
            Job producer = BuildersKt.launch(scope, this.context, CoroutineStart.ATOMIC, (producerScope, producerContinuation) -> collectTo(channel, producerContinuation));
            // Closing the channel, with the producer's failure if any, ends the collector's loop
            producer.invokeOnCompletion(cause -> {
                channel.close(cause);
                return Unit.INSTANCE;
            });
            // consume is true, so when downstream stops early, for example when an
            // AbortableCollector throws, the channel is cancelled and the producer's sending ends
            // too.
            return FlowOperators.emitAllFromChannel(collector, channel, true, scopeContinuation);
        }, continuation);
    }

    public Object collectTo(SendChannel channel, Continuation continuation) {
        FlowEmitContinuation c;
        // Same resume check as emitAllFromChannel: a set top bit marks a resume of this call.
        if (continuation instanceof FlowEmitContinuation && ((c = (FlowEmitContinuation) continuation).state & Integer.MIN_VALUE) != 0) {
            c.state -= Integer.MIN_VALUE;
        } else {
            c = new FlowEmitContinuation(this, (ContinuationImpl) continuation);
        }
        switch (c.state) {
            case 0:
                c.state = 1;
                // Upstream values reach the channel through FlowEmitAdapter. On resume, in state
                // 1, only a failure matters, because collect returns no value to use.
                if (this.flow.collect(new FlowEmitAdapter(channel), c) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return CoroutineSingletons.COROUTINE_SUSPENDED;
                }
                break;
            default:
                ResultKt.throwOnFailure(c.result);
        }
        return Unit.INSTANCE;
    }
}
