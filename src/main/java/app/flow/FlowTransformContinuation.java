/*
 * Keeps the locals of StateValueFlowImpl.collect across suspensions: slot, collector, job, last
 * value and owner. On resumption it calls collect on the owning flow with this continuation and a
 * null collector.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.Job;

public final class FlowTransformContinuation extends ContinuationImpl {
    public AtomicSlot slot;
    public FlowCollector collector;
    public Job job;
    public Object value;
    public StateValueFlowImpl owner;
    public Object result;
    public int label;
    public final StateValueFlowImpl flowOwner;

    public FlowTransformContinuation(StateValueFlowImpl flowOwner, Continuation completion) {
        super(completion);
        this.flowOwner = flowOwner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flags the call as a resumption of the suspended function
        this.label |= Integer.MIN_VALUE;
        this.flowOwner.collect(null, this);
        // The suspension marker is returned whatever collect returns, so the caller treats this
        // resumption as still suspended.
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
