/*
 * Computes grid row height and month layout using ISO weeks, which start on Monday.
 */
package app.braveren;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.List;

public final class CalendarLayoutPolicy {
    public static float hourHeight(float minimumHeight, float availableHeight, int hours) {
        // Rows stretch to fill the space but never go below the minimum; zero or negative hours
        // keeps the minimum.
        return hours > 0 ? Math.max(minimumHeight, availableHeight / hours) : minimumHeight;
    }

    public static List<LocalDate> monthWeeks(YearMonth month) {
        List<LocalDate> starts = new ArrayList<>();
        // Begins on the Monday on or before the 1st and adds weeks until a start passes the
        // month's last day, giving four to six starts.
        for (LocalDate start = month.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
             !start.isAfter(month.atEndOfMonth());
             start = start.plusWeeks(1)) {
            starts.add(start);
        }
        return starts;
    }

    public static int isoWeek(LocalDate date) {
        // Pair with isoYear, since dates near New Year can fall in a week of the neighbouring
        // year.
        return date.get(WeekFields.ISO.weekOfWeekBasedYear());
    }

    public static int isoYear(LocalDate date) {
        return date.get(WeekFields.ISO.weekBasedYear());
    }
}
