/*
 * Holds an editor kind string and its JSON data, which is empty by default.
 */
package app.braveren

import org.json.JSONObject

internal data class Editor(val kind: String, val data: JSONObject = JSONObject())
