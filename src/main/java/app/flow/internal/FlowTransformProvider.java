/*
 * A flow that can produce a variant of itself for a context, capacity and overflow policy.
 */
package app.flow.internal;

import app.flow.FlowTransform;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;

public interface FlowTransformProvider extends FlowTransform {
    FlowTransform transformFor(CoroutineContext context, int capacity, BufferOverflow overflow);
}
