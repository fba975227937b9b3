/*
 * Describes a move of the listed URIs to one target path. The operation type is always MOVE, so
 * equality and hashing depend only on the URIs and the path.
 */
package app.platform;

import java.util.ArrayList;

public final class WriteOperation {
    public final ArrayList uris;
    public final String targetPath;

    public WriteOperation(String targetPath, ArrayList uris) {
        this.uris = uris;
        this.targetPath = targetPath;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WriteOperation)) {
            return false;
        }
        WriteOperation writeOperation = (WriteOperation) other;
        // URIs are compared as an ordered list, so the same URIs in a different order make a
        // different operation.
        return this.uris.equals(writeOperation.uris) && this.targetPath.equals(writeOperation.targetPath);
    }

    @Override
    public final int hashCode() {
        // The enum's hash is identity-based, so this value is stable within a run but can differ
        // between runs.
        return OperationType.MOVE.hashCode() + ((this.targetPath.hashCode() + (this.uris.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "WriteOperation(uris=" + this.uris + ", targetPath=" + this.targetPath + ", operationType=" + OperationType.MOVE + ")";
    }
}
