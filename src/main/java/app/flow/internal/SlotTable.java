/*
 * Shared bookkeeping for a flow's array of atomic slots.
 */
package app.flow.internal;

import app.flow.AtomicSlot;

public abstract class SlotTable {
    public int count;
    public AtomicSlot[] slots;
    public int index;
}
