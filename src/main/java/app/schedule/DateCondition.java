/*
 * An immutable date range in milliseconds, with a flag to ignore it, compared by value on all
 * three fields.
 */
package app.schedule;

public final class DateCondition {
    public final long minMs;
    public final long maxMs;
    public final boolean ignore;

    public DateCondition(long minMs, long maxMs, boolean ignore) {
        this.minMs = minMs;
        this.maxMs = maxMs;
        this.ignore = ignore;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DateCondition)) return false;
        DateCondition that = (DateCondition) o;
        // Fields are compared as raw values; nothing checks that minMs is at most maxMs.
        if (this.minMs != that.minMs) return false;
        if (this.maxMs != that.maxMs) return false;
        return this.ignore == that.ignore;
    }

    @Override
    public final int hashCode() {
        // Example: minMs 0, maxMs 0, ignore false gives 0, then 0, then 0*31+1237 = 1237.
        int result = Long.hashCode(minMs);
        result = result * 31 + Long.hashCode(maxMs);
        result = result * 31 + Boolean.hashCode(ignore);
        return result;
    }

    @Override
    public final String toString() {
        return "DateCond(minMs=" + minMs + ", maxMs=" + maxMs + ", ignore=" + ignore + ")";
    }
}
