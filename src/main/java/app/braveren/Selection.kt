package app.braveren

import java.time.Instant
import java.time.LocalDate

/**
 * A selected time range on a calendar date, with start and end given in minutes from midnight.
 */
data class Selection(
    val date: LocalDate,
    val startMinute: Int,
    val endMinute: Int
) {
    /**
     * Minutes times 60L give Long seconds, so 90 minutes adds 5400 seconds.
     */
    val startInstant: Instant get() = at(date).plusSeconds(startMinute * 60L)
    val endInstant: Instant get() = at(date).plusSeconds(endMinute * 60L)
    /**
     * Start 570 and end 615 format as "09:30 — 10:15".
     */
    val timeLabel: String get()
        = "%02d:%02d — %02d:%02d".format(
            startMinute / 60, startMinute % 60,
            endMinute / 60, endMinute % 60,
        )
}
