/*
 * Saves the suspended state of ProducerFlow.collectTo: the target channel, a state counter and the
 * resumed result. invokeSuspend re-enters collectTo on its owner with this continuation.
 */
package app.flow;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.channels.SendChannel;

public final class FlowEmitContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public SendChannel collector;
    public final ProducerFlow owner;

    public FlowEmitContinuation(ProducerFlow owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flags the call as a resumption of the suspended function
        this.state |= Integer.MIN_VALUE;
        return this.owner.collectTo(null, this);
    }
}
