/*
 * Mutable start and end hour-minute window with an enable flag.
 */
package app.schedule;

public final class TimeCondition {
    public boolean enabled;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
}
