/*
 * Calls a suspend block directly on the current thread under another context. The thread-context
 * elements are swapped in for the synchronous part of the call and restored afterwards.
 */
package app.flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.internal.ThreadContextKt;

/**
 * Runs a suspend block in another context on the current thread, without dispatching.
 */
public final class UndispatchedContext {
    public static Object withContextUndispatched(CoroutineContext context, Object value, Object countOrElement, Function2 block, Continuation continuation) {
        // The thread-context elements of the context are in place while the block runs here
        Object previous = ThreadContextKt.updateThreadContext(context, countOrElement);
        try {
            // The block sees the new context, and its completion resumes the caller
            return block.invoke(value, new ContinuationWrapper(continuation, context));
        } finally {
            // Restored in finally, so the thread gets its previous elements back whether the block
            // returns, suspends or throws.
            ThreadContextKt.restoreThreadContext(context, previous);
        }
    }
}
