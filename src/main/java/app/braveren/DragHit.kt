/*
 * Pairs a JSON item with its screen rectangle and a block flag.
 */
package app.braveren

import androidx.compose.ui.geometry.Rect
import org.json.JSONObject

internal data class DragHit(val item: JSONObject, val rect: Rect, val block: Boolean)
