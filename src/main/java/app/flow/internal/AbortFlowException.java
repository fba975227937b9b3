package app.flow.internal;

import java.util.concurrent.CancellationException;

import app.flow.AbortableCollector;

/**
 * A CancellationException, so coroutine machinery treats an abort as cancellation rather than
 * failure.
 */
public final class AbortFlowException extends CancellationException {
    /**
     * Identifies which collector threw the abort.
     */
    public final transient AbortableCollector owner;

    public AbortFlowException(AbortableCollector owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }

    // Used for control flow only, so no stack trace is recorded
    @Override
    public final Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
