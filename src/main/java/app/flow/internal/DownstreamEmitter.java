/*
 * A suspend lambda written out by hand. One instance built with a null completion serves as a
 * factory. Each invoke makes a copy bound to the caller's continuation, stores the value and runs
 * invokeSuspend. invokeSuspend forwards the value to downstream.emit: label 0 is the first run,
 * and label 1 is the resume after a suspended emit, where only a failure is rethrown.
 */
package app.flow.internal;

import app.flow.FlowCollector;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * The suspend lambda { value -> downstream.emit(value) }, built once with a null completion.
 */
public final class DownstreamEmitter extends SuspendLambda implements Function2<Object, Continuation, Object> {
    public final FlowCollector downstream;
    public Object value;
    public int label;

    /**
     * The 2 given to SuspendLambda is the arity: a value plus a continuation.
     */
    public DownstreamEmitter(FlowCollector downstream, Continuation completion) {
        super(2, completion);
        this.downstream = downstream;
    }

    @Override
    public Object invoke(Object value, Continuation completion) {
        // Each call runs in a fresh copy that resumes the given completion
        DownstreamEmitter emitter = new DownstreamEmitter(this.downstream, completion);
        emitter.value = value;
        return emitter.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invokeSuspend(Object result) {
        if (this.label == 0) {
            this.label = 1;
            // Passing this as the continuation makes a suspended emit resume this copy through
            // invokeSuspend, with label 1.
            if (this.downstream.emit(this.value, this) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                return CoroutineSingletons.COROUTINE_SUSPENDED;
            }
        } else {
            ResultKt.throwOnFailure(result);
        }
        return Unit.INSTANCE;
    }
}
