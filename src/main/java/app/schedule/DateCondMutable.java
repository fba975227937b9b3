/*
 * Mutable form of a date range in milliseconds with an ignore flag.
 */
package app.schedule;

public final class DateCondMutable {
    public long minMs;
    public long maxMs;
    public boolean ignore;
}
