/*
 * Checks the pure policies behind the screens without an Android runtime: reminder timing and
 * reuse, calendar range, coordinates and layout, time labels, state-version acceptance and the
 * expansion of repeating events. Each assertion pins one rule with small numbers. Local times are
 * written as text and turned into instants through iso() and Instant.parse.
 */
package app.braveren

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules behind the screens, without the phone. */
class RulesTest {
    private fun w(start: Long, end: Long) = ReminderPolicy.Window(start, end)
    private fun sh(text: String) = iso(text).let(Instant::parse)

    @Test fun nextTriggerPrefersTheLatestOverdueThenTheEarliestUpcoming() {
        // The trigger is the window start minus 600: 10000 gives 9400. With now at 9500, the
        // triggers 7400 and 9000 are overdue and their windows still open, so the later one, 9000,
        // wins over the upcoming 49400. A window that ended before now gives null, and so does a
        // trigger equal to the last argument (9400).
        assertEquals(9_400L, ReminderPolicy.nextTrigger(listOf(w(10_000, 20_000), w(30_000, 40_000)), 5_000, 600, 0))
        assertEquals(9_000L, ReminderPolicy.nextTrigger(listOf(w(8_000, 20_000), w(9_600, 20_000), w(50_000, 60_000)), 9_500, 600, 0))
        assertNull(ReminderPolicy.nextTrigger(listOf(w(8_000, 9_000)), 9_500, 600, 0))
        assertNull(ReminderPolicy.nextTrigger(listOf(w(10_000, 20_000)), 9_500, 600, 9_400))
    }

    @Test fun blockIsDueOnlyWithinItsIntervalAndBeforeItsEnd() {
        val hour = 3_600_000L
        // With the flag on and a 2-hour interval counted from 0, now = 2h is due and 2h − 1 ms is
        // not. A fourth argument of 3h makes 2h not due. Intervals of 0 or 25 are never due. A now
        // equal to the third argument (10h) is past the end.
        assertTrue(ReminderPolicy.blockDue(true, 2, 10 * hour, 0, 0, 2 * hour))
        assertFalse(ReminderPolicy.blockDue(true, 2, 10 * hour, 0, 0, 2 * hour - 1))
        assertFalse(ReminderPolicy.blockDue(true, 2, 10 * hour, 3 * hour, 0, 2 * hour))
        assertFalse(ReminderPolicy.blockDue(false, 2, 10 * hour, 0, 0, 5 * hour))
        assertFalse(ReminderPolicy.blockDue(true, 0, 10 * hour, 0, 0, 5 * hour))
        assertFalse(ReminderPolicy.blockDue(true, 25, 100 * hour, 0, 0, 50 * hour))
        assertFalse(ReminderPolicy.blockDue(true, 2, 10 * hour, 0, 0, 10 * hour))
        assertFalse(ReminderPolicy.blockDue(true, 2, 2 * hour, 0, 0, 2 * hour - 1))
        // Reuse needs the flag on and both values equal.
        assertTrue(ReminderPolicy.canReuseAlarm(true, 5, 5))
        assertFalse(ReminderPolicy.canReuseAlarm(true, 5, 6))
        assertFalse(ReminderPolicy.canReuseAlarm(false, 5, 5))
    }

    @Test fun rangeWidensToEventsAndClipsAtMidnight() {
        val week = LocalDate.of(2026, 12, 14)
        val early = CalendarRangePolicy.Window(sh("2026-12-19 07:15"), sh("2026-12-19 09:05"))
        val late = CalendarRangePolicy.Window(sh("2026-12-15 23:00"), sh("2026-12-16 01:00"))
        // The week starts on Monday 14 December 2026, and the preferences are Monday and Tuesday,
        // 8–22. The Saturday event adds day 5, and the late event runs from Tuesday into
        // Wednesday, adding day 2. Its Tuesday part runs to midnight and its Wednesday part starts
        // at 0, which stretches the hours to 0–24.
        val result = CalendarRangePolicy.resolve(week, null, listOf(0, 1), 8, 22, listOf(early, late))
        assertEquals(listOf(0, 1, 2, 5), result.days())
        assertEquals(0, result.startHour())
        assertEquals(24, result.endHour())
        // In day mode only Saturday's event counts. 07:15 floors the start to 7, and 09:05 stays
        // inside the preferred end of 22.
        val day = CalendarRangePolicy.resolve(week, 5, listOf(0, 1), 8, 22, listOf(early, late))
        assertEquals(listOf(5), day.days())
        assertEquals(7, day.startHour())
        assertEquals(22, day.endHour())
    }

    @Test fun outsideFlagsDaysAndHoursBeyondThePreferences() {
        val days = listOf(0, 1, 2, 3, 4)
        // An event from exactly 08:00 to 22:00 on Monday is inside. A start at 07:30, an end at
        // 22:30, or any event on Saturday (day 5 is not listed) is outside. A zero-length Saturday
        // event is not.
        assertFalse(CalendarRangePolicy.outside(days, 8, 22, sh("2026-12-14 08:00"), sh("2026-12-14 22:00")))
        assertTrue(CalendarRangePolicy.outside(days, 8, 22, sh("2026-12-14 07:30"), sh("2026-12-14 09:00")))
        assertTrue(CalendarRangePolicy.outside(days, 8, 22, sh("2026-12-14 21:00"), sh("2026-12-14 22:30")))
        assertTrue(CalendarRangePolicy.outside(days, 8, 22, sh("2026-12-19 10:00"), sh("2026-12-19 11:00")))
        assertFalse(CalendarRangePolicy.outside(days, 8, 22, sh("2026-12-19 10:00"), sh("2026-12-19 10:00")))
        // The warning text starts with the weekday and both local times.
        assertTrue(outsideDisplayWarning(json("days" to org.json.JSONArray(days), "startHour" to 8, "endHour" to 22),
            sh("2026-12-19 10:00"), sh("2026-12-19 11:00"))!!.startsWith("周六 2026-12-19 10:00 — 2026-12-19 11:00"))
    }

    @Test fun coordinatesSnapToSlotsAndColumns() {
        // Minutes are floored to the half hour with a tiny tolerance, so 29.9999 px counts as 30
        // minutes but 29 px does not. In the third case, 70 − 100 + 120 = 90 px at 60 px per hour
        // gives 90 minutes after 8:00, which is 9:30.
        assertEquals(8 * 60 + 30, CalendarCoordinates.selectionMinute(29.9999f, 0f, 0, 60f, 8))
        assertEquals(8 * 60, CalendarCoordinates.selectionMinute(29f, 0f, 0, 60f, 8))
        assertEquals(9 * 60 + 30, CalendarCoordinates.selectionMinute(70f, 100f, 120, 60f, 8))
        // The two points can come in either order. The later one is extended by 30 minutes, so 540
        // and 600 give 540–630.
        assertArrayEquals(intArrayOf(540, 630), CalendarCoordinates.selectionRange(600, 540))
        assertArrayEquals(intArrayOf(540, 630), CalendarCoordinates.selectionRange(540, 600))
        // 90 px at 60 px per hour is 1.5 hours, floored to 1, plus 8.
        assertEquals(9, CalendarCoordinates.hour(90f, 0f, 0, 60f, 8))
        // Columns are 70 / 7 = 10 px wide from x = 10, so 79.9 falls in column 6. The right edge
        // at 80, points left of 10, and a zero width all give −1.
        assertEquals(6, CalendarCoordinates.column(79.9f, 10f, 70f, 7))
        assertEquals(-1, CalendarCoordinates.column(80f, 10f, 70f, 7))
        assertEquals(-1, CalendarCoordinates.column(9f, 10f, 70f, 7))
        assertEquals(-1, CalendarCoordinates.column(20f, 10f, 0f, 7))
        // The start moves by the difference of the last two arguments: 10 + (4 − 2) = 12.
        assertEquals(12, CalendarCoordinates.movedStartHour(10, 2, 4))
    }

    @Test fun monthWeeksStartOnTheMondayBeforeAndIsoWeeksCrossNewYear() {
        // 1 March 2026 is a Sunday, so the grid starts on Monday 23 February and needs six week
        // rows. 1 June 2026 is itself a Monday.
        assertEquals(LocalDate.of(2026, 2, 23), CalendarLayoutPolicy.monthWeeks(YearMonth.of(2026, 3)).first())
        assertEquals(6, CalendarLayoutPolicy.monthWeeks(YearMonth.of(2026, 3)).size)
        assertEquals(LocalDate.of(2026, 6, 1), CalendarLayoutPolicy.monthWeeks(YearMonth.of(2026, 6)).first())
        // 1 January 2027 is a Friday, so it still belongs to ISO week 53 of 2026. Monday 29
        // December 2025 opens ISO week 1 of 2026.
        assertEquals(53, CalendarLayoutPolicy.isoWeek(LocalDate.of(2027, 1, 1)))
        assertEquals(2026, CalendarLayoutPolicy.isoYear(LocalDate.of(2027, 1, 1)))
        assertEquals(1, CalendarLayoutPolicy.isoWeek(LocalDate.of(2025, 12, 29)))
        assertEquals(2026, CalendarLayoutPolicy.isoYear(LocalDate.of(2025, 12, 29)))
        // The height is the larger of the minimum and the available space divided by the hours:
        // 300 / 14 ≈ 21.4 gives 52, and 840 / 14 gives 60. Zero hours gives the minimum.
        assertEquals(52f, CalendarLayoutPolicy.hourHeight(52f, 300f, 14), 0f)
        assertEquals(60f, CalendarLayoutPolicy.hourHeight(52f, 840f, 14), 0f)
        assertEquals(52f, CalendarLayoutPolicy.hourHeight(52f, 840f, 0), 0f)
    }

    @Test fun timeLabelCountsLocalDays() {
        // The day prefix counts local calendar days, not 24-hour periods. 23:00 on the 14th to
        // 01:00 on the 17th is 26 hours but reads '3天后'.
        assertEquals("09:00 — 10:30", CalendarTimeLabel.range(sh("2026-12-14 09:00"), sh("2026-12-14 10:30")))
        assertEquals("23:00 — 次日 01:00", CalendarTimeLabel.range(sh("2026-12-14 23:00"), sh("2026-12-15 01:00")))
        assertEquals("23:00 — 3天后 01:00", CalendarTimeLabel.range(sh("2026-12-14 23:00"), sh("2026-12-17 01:00")))
    }

    @Test fun stateVersionNeedsTheSameSessionAndNoOlderRevision() {
        // With the same session (3, 3), revision 7 against 7 is accepted and 6 is refused. A
        // different session (2 against 3) is refused even with the newer revision 8.
        assertTrue(StateVersionPolicy.canAccept(3, 3, 7, 7))
        assertFalse(StateVersionPolicy.canAccept(3, 3, 6, 7))
        assertFalse(StateVersionPolicy.canAccept(2, 3, 8, 7))
    }

    @Test fun occurrencesRepeatIntoTheRangeUntilTheInclusiveDate() {
        // The series starts on Tuesday 1 December 2026, 09:00–10:00, and the range is 14–21
        // December.
        fun event(repeat: String, until: String?) = json("id" to repeat, "start" to iso("2026-12-01 09:00"),
            "end" to iso("2026-12-01 10:00"), "repeat" to repeat, "repeatUntil" to until)
        val from = sh("2026-12-14 00:00")
        val to = sh("2026-12-21 00:00")
        val daily = occurrences(listOf(event("daily", "2026-12-16")), from, to)
        // The daily series stops on 16 December, inclusive. The weekly series lands only on
        // Tuesday the 15th, and the one-off falls outside the range.
        assertEquals(listOf("2026-12-14 09:00", "2026-12-15 09:00", "2026-12-16 09:00"), daily.map { local(it.start.toString()) })
        val weekly = occurrences(listOf(event("weekly", null), event("none", null)), from, to)
        assertEquals(listOf("2026-12-15 09:00"), weekly.map { local(it.start.toString()) })
        // A range that starts at 09:59 overlaps the one-off event. A range that starts exactly at
        // its 10:00 end does not, so the event's end is exclusive.
        assertEquals(1, occurrences(listOf(event("none", null)), sh("2026-12-01 09:59"), to).size)
        assertEquals(0, occurrences(listOf(event("none", null)), sh("2026-12-01 10:00"), to).size)
    }
}
