/*
 * Gathers emitted values into a public list and aborts collection by throwing AbortFlowException,
 * which carries this collector, when the list reaches limit.
 */
package app.flow;

import java.util.ArrayList;
import java.util.List;

import app.flow.internal.AbortFlowException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Collects values into a list and aborts the flow once the list holds limit of them.
 */
public final class AbortableCollector implements FlowCollector {
    public final List values = new ArrayList();
    public final int limit;

    public AbortableCollector(int limit) {
        this.limit = limit;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        this.values.add(value);
        // With limit 3, the third emit stores its value and then throws. A limit of 0 or less
        // throws on the first value, after storing it.
        if (this.values.size() >= this.limit) {
            throw new AbortFlowException(this);
        }
        return Unit.INSTANCE;
    }
}
