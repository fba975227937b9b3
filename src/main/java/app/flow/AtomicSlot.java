/*
 * Holds one shared reference slot, initially null, for atomic updates.
 */
package app.flow;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicSlot {
    public final AtomicReference holder = new AtomicReference(null);
}
