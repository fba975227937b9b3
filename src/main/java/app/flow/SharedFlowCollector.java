/*
 * Combines a readable current value, collection and emission in one type.
 */
package app.flow;

public interface SharedFlowCollector extends StateValueFlow, FlowTransform, FlowCollector {
}
