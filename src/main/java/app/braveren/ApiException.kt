/*
 * Exception carrying a numeric status and optional JSON detail with its message.
 */
package app.braveren

import org.json.JSONObject

class ApiException(
    val status: Int,
    message: String,
    val detail: JSONObject?,
) : Exception(message)
