/*
 * A conflating state flow: emit stores a new value and marks each collector's slot pending. Each
 * collector loops: it reads current, emits it when it differs from the last value it emitted, then
 * parks in its slot until it is marked. Slot arrays from SlotTable are grown, taken and freed
 * under this object's lock, while each slot's holder changes only through atomic swaps. Because
 * collectors read current instead of receiving every value, a slow collector skips intermediate
 * values. collect never returns normally.
 */
package app.flow;

import java.util.Arrays;
import java.util.Objects;

import app.flow.internal.SlotTable;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * A state flow: holds one value, and each collector gets it and then every later distinct value.
 */
public final class StateValueFlowImpl extends SlotTable implements SharedFlowCollector {
    // A slot holds null when free, NONE when taken, PENDING when a new value waits, or else the
    // collector's waiting continuation
    private static final Object NONE = new Object();
    private static final Object PENDING = new Object();

    /**
     * Volatile, so the collect loop reads the newest value without the lock; writes happen only
     * under the lock in emit.
     */
    public volatile Object current;

    public StateValueFlowImpl(Object value) {
        this.current = value;
    }

    @Override
    public Object getValue() {
        return this.current;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        AtomicSlot[] slots;
        synchronized (this) {
            // An equal value changes nothing and wakes nobody
            if (Objects.equals(this.current, value)) {
                return Unit.INSTANCE;
            }
            this.current = value;
            // Only the array reference is taken under the lock. allocateSlot may replace the array
            // with a larger copy, but that copy holds the same slot objects.
            slots = this.slots;
        }
        // Collectors are woken outside the lock
        for (int i = 0; slots != null && i < slots.length; i++) {
            if (slots[i] != null) {
                // Skipping null entries leaves out slots that were never created; makePending
                // itself ignores freed slots.
                makePending(slots[i]);
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object collect(FlowCollector collector, Continuation continuation) {
        FlowTransformContinuation c;
        if (continuation instanceof FlowTransformContinuation && ((c = (FlowTransformContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            c.label -= Integer.MIN_VALUE;
        } else {
            c = new FlowTransformContinuation(this, continuation);
        }
        try {
            switch (c.label) {
                case 0:
                    c.collector = collector;
                    // The slot is taken before current is first read, so any emit after this point
                    // marks it, and no update is missed.
                    c.slot = allocateSlot();
                    // A job, when there is one, is checked on every pass that does not follow an
                    // emit, so a cancelled collector throws instead of emitting.
                    c.job = c.getContext().get(Job.Key);
                    // c.value holds the last value emitted, NONE before the first
                    c.value = NONE;
                    break;
                default:
                    ResultKt.throwOnFailure(c.result);
            }
            // Resuming after emit goes straight on to wait for the next value
            for (boolean emitted = c.label == 1; ; emitted = false) {
                Object value = this.current;
                if (!emitted && c.job != null) {
                    JobKt.ensureActive(c.job);
                }
                // Example: current is 5 and c.value is NONE, so 5 is emitted. If emits of 6 and
                // then 5 happen before the next read, the collector reads 5, finds it equal to its
                // last value and emits nothing.
                if (!emitted && !Objects.equals(c.value, value)) {
                    c.value = value;
                    c.label = 1;
                    if (c.collector.emit(value, c) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                        return CoroutineSingletons.COROUTINE_SUSPENDED;
                    }
                }
                // The swap to NONE clears a pending mark before current is read again. An emit
                // after the swap sets PENDING once more, so an update between the read and the
                // wait is not lost.
                if (c.slot.holder.getAndSet(NONE) != PENDING) {
                    c.label = 2;
                    if (awaitPending(c.slot, c) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                        return CoroutineSingletons.COROUTINE_SUSPENDED;
                    }
                }
            }
        } catch (Throwable e) {
            // Only cancellation or failure ends a collection
            freeSlot(c.slot);
            throw e;
        }
    }

    /**
     * Doubles the array when every slot is taken, starting from 2, then scans round-robin from
     * index for a slot whose holder switches from null to NONE. Example: with 2 slots both taken,
     * index has wrapped to 0, the array grows to 4, and the scan fails on 0 and 1 and takes a new
     * slot at 2.
     */
    private synchronized AtomicSlot allocateSlot() {
        if (this.slots == null || this.count == this.slots.length) {
            this.slots = this.slots == null ? new AtomicSlot[2] : Arrays.copyOf(this.slots, 2 * this.count);
        }
        while (true) {
            AtomicSlot slot = this.slots[this.index];
            if (slot == null) {
                slot = this.slots[this.index] = new AtomicSlot();
            }
            this.index = (this.index + 1) % this.slots.length;
            // The scan ends, because count below the array length guarantees a free slot.
            if (slot.holder.compareAndSet(null, NONE)) {
                this.count++;
                return slot;
            }
        }
    }

    /**
     * null, not NONE, marks the slot free. makePending skips null, so an emit after this never
     * wakes a collector that has left.
     */
    private synchronized void freeSlot(AtomicSlot slot) {
        this.count--;
        slot.holder.set(null);
    }

    /**
     * NONE becomes PENDING, a parked continuation is swapped for NONE and resumed, and PENDING or
     * null is left as it is. So several emits before a collector wakes leave a single mark, and
     * the loop retries if the holder changed in between.
     */
    private static void makePending(AtomicSlot slot) {
        Object held;
        do {
            held = slot.holder.get();
            if (held == null || held == PENDING) {
                return;
            }
        } while (!slot.holder.compareAndSet(held, held == NONE ? PENDING : NONE));
        // The resume happens only after the swap succeeded, so each parked continuation is resumed
        // by exactly one emitter.
        if (held != NONE) {
            ((Continuation) held).resumeWith(Unit.INSTANCE);
        }
    }

    // Suspends, cancellably, until makePending wakes the slot
    private static Object awaitPending(AtomicSlot slot, Continuation continuation) {
        CancellableContinuationImpl waiter = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        waiter.initCancellability();
        // If the holder is no longer NONE, an emit set PENDING after the collector's swap. The
        // waiter is then resumed at once instead of parking, and the next loop clears the mark.
        if (!slot.holder.compareAndSet(NONE, waiter)) {
            waiter.resumeWith(Unit.INSTANCE);
        }
        // Returns COROUTINE_SUSPENDED while no resume has come; if one has already come, it
        // returns at once and the loop goes on without suspending.
        return waiter.getResult();
    }
}
