/*
 * Derives the calendar's shown days and hours from the saved preferences and that week's events,
 * and words the notice shown when a slot falls outside them. CalendarRangePolicy applies the rules
 * in both cases.
 */
package app.braveren

import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

/**
 * Throws if the preferences have no "days" array.
 */
fun preferenceDays(p: JSONObject) = (0 until p.getJSONArray("days").length()).map { p.getJSONArray("days").getInt(it) }
/**
 * day is an optional index within week, which App passes only in day mode.
 */
fun calendarDisplay(state: JSONObject, week: LocalDate, day: Int? = null): CalendarRangePolicy.Result {
  val p = state.getJSONObject("preferences")
  // Only occurrences in the seven days from week become windows for range resolution.
  val windows = occurrences(items(state, "events"), at(week), at(week.plusDays(7))).map { CalendarRangePolicy.Window(it.start, it.end) }
  return CalendarRangePolicy.resolve(week, day, preferenceDays(p), p.getInt("startHour"), p.getInt("endHour"), windows)
}
fun outsideDisplayWarning(p: JSONObject, start: Instant, end: Instant): String? {
  // Null when the slot fits the saved days and hours.
  if (!CalendarRangePolicy.outside(preferenceDays(p), p.getInt("startHour"), p.getInt("endHour"), start, end)) return null
  // dayOfWeek 1 (Monday) maps to index 0, taken in zone SH.
  return "${daysText[start.atZone(SH).dayOfWeek.value - 1]} ${local(start.toString())} — ${local(end.toString())}，超出你的基础显示范围。成为正式日程后会自动扩展，保存的偏好不变。"
}
