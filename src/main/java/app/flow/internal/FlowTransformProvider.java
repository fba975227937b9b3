package app.flow.internal;

import app.channel.OverflowStrategy;
import app.flow.FlowTransform;

import kotlin.coroutines.CoroutineContext;

public interface FlowTransformProvider extends FlowTransform {
    /**
     * Returns a flow that runs with the given context, buffer capacity and overflow strategy.
     */
    FlowTransform transformFor(CoroutineContext context, int capacity, OverflowStrategy overflow);
}
