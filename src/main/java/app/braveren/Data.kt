/*
 * Shared date, time and JSON helpers for a schedule state held in org.json objects, with every
 * local time fixed to the Asia/Shanghai zone. Conversions turn ISO instant strings into local
 * "yyyy-MM-dd HH:mm" text and back. blankState builds an empty state with event, block, share and
 * request arrays plus default preferences. occurrences expands stored events, including daily or
 * weekly repeats, into Occurrence values that overlap a time range, sorted by start.
 */
package app.braveren

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

internal val SH: ZoneId = ZoneId.of("Asia/Shanghai")

internal fun today(): LocalDate = LocalDate.now(SH)
/**
 * ISO day values run from 1 for Monday to 7 for Sunday, so a Sunday steps back six days and a
 * Monday stays put.
 */
internal fun monday(d: LocalDate = today()): LocalDate = d.minusDays((d.dayOfWeek.value - 1).toLong())
/**
 * Midnight in Shanghai plus hour hours, so hour 24 gives the next day's midnight.
 */
internal fun at(d: LocalDate, hour: Int = 0): Instant = d.atStartOfDay(SH).plusHours(hour.toLong()).toInstant()

internal fun local(iso: String): String = Instant.parse(iso).atZone(SH).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
/**
 * Accepts the same space-separated form that local produces, reads it as Shanghai time and returns
 * a UTC ISO instant string.
 */
internal fun iso(input: String): String = LocalDateTime.parse(input.replace(' ', 'T')).atZone(SH).toInstant().toString()

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
internal fun items(s: JSONObject, key: String): List<JSONObject> = s.optJSONArray(key)?.objects().orEmpty()

/**
 * Null values become JSONObject.NULL so the key is kept rather than dropped.
 */
internal fun json(vararg fields: Pair<String, Any?>): JSONObject =
    JSONObject().also { target -> fields.forEach { (key, value) -> target.put(key, value ?: JSONObject.NULL) } }

internal fun blankState(): JSONObject = json(
    "events" to JSONArray(),
    "blocks" to JSONArray(),
    "shares" to JSONArray(),
    "requests" to JSONArray(),
    "preferences" to json("days" to JSONArray((0..6).toList()), "startHour" to 0, "endHour" to 24),
)

internal fun occurrences(events: List<JSONObject>, from: Instant, to: Instant): List<Occurrence> {
    val result = mutableListOf<Occurrence>()
    for (event in events) {
        var start = Instant.parse(event.getString("start"))
        val end = Instant.parse(event.getString("end"))
        val length = Duration.between(start, end)
        val step = when (event.optString("repeat")) {
            "daily" -> 86_400L
            "weekly" -> 604_800L
            else -> 0L
        }
        if (step > 0) {
            // Skip ahead to the first repetition that may still reach into the range.
            val behind = (from.epochSecond - start.epochSecond - length.seconds) / step
            start = start.plusSeconds(max(0L, behind) * step)
        }
        var index = 0
        // Starts at or after to are excluded, and the counter stops any single event after 400
        // passes.
        while (start < to && index++ < 400) {
            // A blank value or the literal text "null" means there is no end date. Otherwise,
            // repeats whose Shanghai start date is after repeatUntil end the loop.
            val repeatUntil = event.optString("repeatUntil").takeUnless { it.isBlank() || it == "null" }
            if (repeatUntil != null && start.atZone(SH).toLocalDate() > LocalDate.parse(repeatUntil)) break
            // Only occurrences ending strictly after from are kept, so one that ends exactly at
            // from is dropped.
            if (start.plus(length) > from) result += Occurrence(event, start, start.plus(length))
            if (step == 0L) break
            start = start.plusSeconds(step)
        }
    }
    return result.sortedBy { it.start }
}
