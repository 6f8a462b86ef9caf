/*
 * Formats an interval as Shanghai clock times, marking an end that falls on a later date.
 */
package app.braveren;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

public final class CalendarTimeLabel {
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);

    public static String range(Instant start, Instant end) {
        ZonedDateTime localStart = start.atZone(ZONE);
        ZonedDateTime localEnd = end.atZone(ZONE);
        // Counts date changes, not 24-hour periods: 23:00 to 01:00 gives 1 and the 次日 prefix,
        // while an end three dates later gives 3天后.
        long days = ChronoUnit.DAYS.between(localStart.toLocalDate(), localEnd.toLocalDate());
        String dateLabel = days == 0 ? "" : days == 1 ? "次日 " : days + "天后 ";
        return CLOCK.format(localStart) + " — " + dateLabel + CLOCK.format(localEnd);
    }
}
