/*
 * Decides which weekdays and hour span a week view needs so that given time windows fit, and tests
 * whether an interval falls outside a shown span. Day boundaries are midnights in Asia/Shanghai
 * and day indices run from 0 for Monday to 6 for Sunday. resolve counts indices from weekStart, so
 * they agree with outside only when weekStart is a Monday.
 */
package app.braveren;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public final class CalendarRangePolicy {
    private static final ZoneId SH = ZoneId.of("Asia/Shanghai");

    /**
     * Treated as half-open: a window ending exactly at midnight does not touch the following day.
     */
    public static final class Window {
        final Instant start;
        final Instant end;

        public Window(Instant start, Instant end) {
            this.start = start;
            this.end = end;
        }
    }

    public static final class Result {
        private final List<Integer> days;
        private final int startHour;
        private final int endHour;

        Result(List<Integer> days, int startHour, int endHour) {
            this.days = Collections.unmodifiableList(days);
            this.startHour = startHour;
            this.endHour = endHour;
        }

        public List<Integer> days() { return days; }
        public int startHour() { return startHour; }
        public int endHour() { return endHour; }
    }

    private static Instant midnight(LocalDate date) {
        return date.atStartOfDay(SH).toInstant();
    }

    public static Result resolve(LocalDate weekStart,
                                 Integer dayIndex,
                                 List<Integer> allowedDays,
                                 int initialMinStart,
                                 int initialMaxEnd,
                                 List<Window> windows) {
        // With a dayIndex only that day is considered; otherwise the allowed days seed the set,
        // and the sorted set drops duplicates as windows add days.
        TreeSet<Integer> days = new TreeSet<>(dayIndex == null ? allowedDays : Collections.singletonList(dayIndex));
        int minStart = initialMinStart;
        int maxEnd = initialMaxEnd;
        for (int i = 0; i < 7; i++) {
            if (dayIndex != null && i != dayIndex) continue;
            Instant dayStart = midnight(weekStart.plusDays(i));
            Instant nextDay = midnight(weekStart.plusDays(i + 1));
            for (Window window : windows) {
                // Skips windows that do not overlap the day's span from its midnight up to the
                // next midnight.
                if (!window.start.isBefore(nextDay) || !window.end.isAfter(dayStart)) continue;
                days.add(i);
                Instant clippedStart = window.start.isAfter(dayStart) ? window.start : dayStart;
                Instant clippedEnd = window.end.isBefore(nextDay) ? window.end : nextDay;
                // The start hour floors and the end hour rounds up, so a window from 09:30 to
                // 17:10 widens the span to at least 9 through 18, and one reaching midnight gives
                // 24. The span only widens from the initial values.
                minStart = Math.min(minStart, (int) (Duration.between(dayStart, clippedStart).toMillis() / 3_600_000L));
                maxEnd = Math.max(maxEnd, (int) ((Duration.between(dayStart, clippedEnd).toMillis() + 3_599_999L)
                        / 3_600_000L));
            }
        }
        return new Result(new ArrayList<>(days), minStart, maxEnd);
    }

    public static boolean outside(List<Integer> allowedDays,
                                  int startHour,
                                  int endHour,
                                  Instant start,
                                  Instant end) {
        // Empty or reversed intervals are never outside.
        if (!end.isAfter(start)) return false;
        LocalDate first = start.atZone(SH).toLocalDate();
        // Walks each local date from the start's date while its midnight is before end, so an end
        // exactly at midnight adds no extra day.
        for (LocalDate date = first; midnight(date).isBefore(end); date = date.plusDays(1)) {
            Instant dayStart = midnight(date);
            Instant nextDay = midnight(date.plusDays(1));
            Instant overlapStart = start.isAfter(dayStart) ? start : dayStart;
            Instant overlapEnd = end.isBefore(nextDay) ? end : nextDay;
            if (!overlapStart.isBefore(overlapEnd)) continue;
            int dayIndex = date.getDayOfWeek().getValue() - 1;
            // One day slice on a day not allowed or past the hour span is enough; with span 8 to
            // 18, an event from 17:00 to 19:00 returns true.
            if (!allowedDays.contains(dayIndex)
                    || overlapStart.isBefore(dayStart.plusSeconds(startHour * 3600L))
                    || overlapEnd.isAfter(dayStart.plusSeconds(endHour * 3600L))) {
                return true;
            }
        }
        return false;
    }
}
