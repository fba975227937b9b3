/*
 * Holds the suspended state of FlowOperators.emitAllFromChannel: the collector, the channel, its
 * iterator and the consume flag are saved in fields between suspensions. On resumption,
 * invokeSuspend re-enters that function with this continuation in place of the original arguments.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.channels.ChannelIterator;
import kotlinx.coroutines.channels.ReceiveChannel;

public final class FlowCallContinuation extends ContinuationImpl {
    public boolean consume;
    public int state;
    public FlowCollector collector;
    public ChannelIterator cursor;
    public ReceiveChannel flowSource;
    public Object result;

    public FlowCallContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Stored so the resumed state machine can read the value or failure it was resumed with.
        this.result = obj;
        // Flags the call as a resumption of the suspended function
        this.state |= Integer.MIN_VALUE;
        return FlowOperators.emitAllFromChannel(null, null, false, this);
    }
}
