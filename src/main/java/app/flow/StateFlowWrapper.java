/*
 * A read-only view over a SharedFlowCollector: getValue and collect forward to the delegate.
 * Because the field is typed as StateValueFlow, holders of this wrapper cannot reach emit. Fusing
 * with a context and buffer goes through FlowOperators.fuseStateFlow.
 */
package app.flow;

import app.flow.internal.FlowTransformProvider;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;

public final class StateFlowWrapper implements StateValueFlow, FlowTransform, FlowTransformProvider {
    /**
     * Typed narrower than the constructor argument so emit is never exposed.
     */
    public final StateValueFlow delegate;

    public StateFlowWrapper(SharedFlowCollector delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object getValue() {
        return this.delegate.getValue();
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        return this.delegate.collect(flowCollector, continuation);
    }

    @Override
    public final FlowTransform transformFor(CoroutineContext context, int capacity, BufferOverflow overflow) {
        // The wrapper itself, not the delegate, is passed on, so the fused result still hides
        // emit.
        return FlowOperators.fuseStateFlow(this, context, capacity, overflow);
    }
}
