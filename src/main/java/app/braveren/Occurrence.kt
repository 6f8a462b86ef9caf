/*
 * One timed instance of a raw event, whose id reads the event's "id" string on each access.
 */
package app.braveren

import java.time.Instant
import org.json.JSONObject

data class Occurrence(val raw: JSONObject, val start: Instant, val end: Instant) {
    val id: String get() = raw.getString("id")
}
