package app.braveren;

import java.util.List;

public final class ReminderPolicy {
    private ReminderPolicy() {}

    public static final class Window {
        public final long start;
        public final long end;

        public Window(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * A trigger fires interval before window start, e.g. start 10_000 with interval 600 gives
     * 9_400. Ended windows and triggers at or before the handled one are skipped. The latest
     * overdue trigger wins over the earliest upcoming one. No match gives null.
     */
    public static Long nextTrigger(List<Window> windows, long now, long interval, long handled) {
        Long overdue = null;
        Long upcoming = null;
        for (Window window : windows) {
            long trigger = window.start - interval;
            if (window.end <= now || trigger <= handled) continue;
            if (trigger <= now) {
                if (overdue == null || trigger > overdue) overdue = trigger;
            } else if (upcoming == null || trigger < upcoming) {
                upcoming = trigger;
            }
        }
        return overdue != null ? overdue : upcoming;
    }

    public static boolean blockDue(boolean enabled, int interval, long end, long next, long delivered, long now) {
        if (!enabled || interval < 1 || interval > 24 || now >= end) return false;
        // interval is in hours and limited to 1..24, so the long product stays small. For example,
        // interval 2 puts the next cycle 7_200_000 ms after delivered, unless next is later.
        long cycleStart = Math.max(next, delivered + interval * 3_600_000L);
        return cycleStart < end && cycleStart <= now;
    }

    public static boolean canReuseAlarm(boolean scheduled, long registeredAt, long requestedAt) {
        return scheduled && registeredAt == requestedAt;
    }

    public static boolean shouldCancelNotification(boolean stillDesired) {
        return !stillDesired;
    }
}
