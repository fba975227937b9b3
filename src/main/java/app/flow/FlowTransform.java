/*
 * A source that pushes its values into a given collector, suspending.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public interface FlowTransform {
    Object collect(FlowCollector flowCollector, Continuation continuation);
}
