/*
 * A flow that also exposes its current value without suspending.
 */
package app.flow;

public interface StateValueFlow extends FlowTransform {
    Object getValue();
}
