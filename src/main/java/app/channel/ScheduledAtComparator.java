/*
 * Orders JSONObject elements by their scheduledAtMs value, ascending; a missing or non-numeric
 * value counts as 0, so those entries sort before positive timestamps.
 */
package app.channel;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * 按 scheduledAtMs 升序排序。
 */
public final class ScheduledAtComparator implements Comparator {
    @Override
    public int compare(Object a, Object b) {
        long scheduledAtA = ((JSONObject) a).optLong("scheduledAtMs", 0);
        long scheduledAtB = ((JSONObject) b).optLong("scheduledAtMs", 0);
        if (scheduledAtA == scheduledAtB) {
            return 0;
        }
        return Long.compare(scheduledAtA, scheduledAtB);
    }
}
