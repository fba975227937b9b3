/*
 * Two operators written as hand-built suspend state machines. emitAllFromChannel iterates a
 * channel, suspending on hasNext and on emit, and keeps its progress in a FlowCallContinuation so
 * a resume continues where it stopped. If consume is set, it cancels the channel once the loop
 * ends or fails. fuseStateFlow returns the flow unchanged when a buffer after a state flow would
 * add nothing, and otherwise wraps it in a ProducerFlow.
 */
package app.flow;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelsKt;
import kotlinx.coroutines.channels.ReceiveChannel;

/**
 * Flow operators: emitting the elements of a channel, and fusing a state flow with a buffer.
 */
public final class FlowOperators {
    public static Object emitAllFromChannel(FlowCollector collector, ReceiveChannel source, boolean consume, Continuation continuation) {
        FlowCallContinuation c;
        // A continuation of this type with the top bit set marks a resume: the bit is cleared and
        // the saved state picks where to continue. Any other continuation begins a fresh call.
        if (continuation instanceof FlowCallContinuation && ((c = (FlowCallContinuation) continuation).state & Integer.MIN_VALUE) != 0) {
            c.state -= Integer.MIN_VALUE;
        } else {
            c = new FlowCallContinuation(continuation);
        }
        try {
            // hasNext is asked while this is null
            Object more = null;
            // State 0 is a first call, 1 is a resume after hasNext, and 2 is a resume after emit.
            switch (c.state) {
                case 0:
                    c.collector = collector;
                    c.flowSource = source;
                    c.consume = consume;
                    c.cursor = source.iterator();
                    break;
                default:
                    // A failed suspension is rethrown here, so it reaches the catch below and
                    // cancels the channel.
                    ResultKt.throwOnFailure(c.result);
                    // Resuming from hasNext brings its answer; resuming from emit asks again
                    more = c.state == 1 ? c.result : null;
            }
            while (true) {
                if (more == null) {
                    c.state = 1;
                    // The state is set before the call, so if hasNext suspends, the resume finds
                    // its Boolean answer in c.result.
                    more = c.cursor.hasNext(c);
                    if (more == CoroutineSingletons.COROUTINE_SUSPENDED) {
                        return more;
                    }
                }
                // false means the channel closed without a cause; a close with a cause makes
                // hasNext throw instead.
                if (!(Boolean) more) {
                    break;
                }
                more = null;
                c.state = 2;
                // c.cursor.next is valid only right after a true hasNext, which this loop always
                // asks first.
                if (c.collector.emit(c.cursor.next(), c) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return CoroutineSingletons.COROUTINE_SUSPENDED;
                }
            }
        } catch (Throwable e) {
            // Any failure, cancellation included, cancels the channel with that cause before
            // rethrowing, so its sender is stopped too.
            if (c.consume) {
                ChannelsKt.cancelConsumed(c.flowSource, e);
            }
            throw e;
        }
        if (c.consume) {
            ChannelsKt.cancelConsumed(c.flowSource, null);
        }
        return Unit.INSTANCE;
    }

    /**
     * Example: CONFLATED with any overflow, or capacity 1 with DROP_OLDEST, returns flow itself.
     * Capacity 64 with SUSPEND builds a ProducerFlow with that buffer.
     */
    public static FlowTransform fuseStateFlow(FlowTransform flow, CoroutineContext context, int capacity, BufferOverflow overflow) {
        // A state flow is conflated already, and a rendezvous after it adds nothing either
        if (capacity == Channel.CONFLATED
                || (capacity == Channel.RENDEZVOUS || capacity == 1 || capacity == Channel.BUFFERED) && overflow == BufferOverflow.DROP_OLDEST
                || (capacity == Channel.RENDEZVOUS || capacity == Channel.OPTIONAL_CHANNEL) && overflow == BufferOverflow.SUSPEND) {
            return flow;
        }
        return new ProducerFlow(flow, context, capacity, overflow);
    }
}
