/*
 * Emits each value downstream inside a fixed coroutine context, running in the caller's thread
 * without a dispatch. The thread-context elements are computed once when the emitter is built and
 * reused on every emit.
 */
package app.flow.internal;

import app.flow.FlowCollector;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.internal.ThreadContextKt;

public final class ContextPreservingEmitter implements FlowCollector {
    public final CoroutineContext context;
    public final Object preserved;
    public final DownstreamEmitter collector;

    public ContextPreservingEmitter(FlowCollector flowCollector, CoroutineContext context) {
        this.context = context;
        // Computed once here so each emit avoids rescanning the context.
        this.preserved = ThreadContextKt.threadContextElements(context);
        this.collector = new DownstreamEmitter(flowCollector, null);
    }

    @Override
    public Object emit(Object obj, Continuation continuation) {
        Object emitted = UndispatchedContext.withContextUndispatched(this.context, obj, this.preserved, this.collector, continuation);
        // Passes the suspension marker through unchanged; any other outcome means the emit
        // finished, reported as Unit.
        return emitted == CoroutineSingletons.COROUTINE_SUSPENDED ? emitted : Unit.INSTANCE;
    }
}
