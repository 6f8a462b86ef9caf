package app.braveren

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

/**
 * Starts a drag from the press held in dragHitState or selectionState. The press is refused if the
 * layout key no longer matches or the event repeats.
 */
private fun beginDrag(
  date: LocalDate,
  visible: List<Int>,
  days: Int,
  width: Int,
  height: Int,
  contentPx: Float,
  density: Density,
  dragFromSelection: Boolean,
  keyState: MutableState<String>,
  dragHitState: MutableState<DragHit?>,
  selectionState: MutableState<Selection?>,
  onToastState: State<(String) -> Unit>,
  dragStartState: MutableState<Dp>,
  offsetPxState: MutableFloatState,
  offsetDpState: MutableState<Dp>,
  draggingState: MutableState<Boolean>,
  dragPendingState: MutableState<Boolean>,
  dragHitCopyState: MutableState<DragHit?>,
  selectionCopyState: MutableState<Selection?>,
  lastPointerCopyState: MutableState<Offset>,
  scrollPx: Float,
  hourPx: Float,
  canvasRectState: MutableState<Rect>,
  scrollState: ScrollState,
  hourHeightPx: Float,
  originHourState: MutableIntState,
  onDragStartState: State<(Boolean) -> Unit>,
  onDragEndState: State<(Boolean) -> Unit>
) {
  // The layout must still be the one the long press was made on.
  val key = listOf(date, visible, days, width, height, contentPx.dp).joinToString("|")
  // Dropping the stored hit and selection makes the user long-press again on the current layout.
  if (keyState.readKey() != key) {
    dragHitState.writeDragHit(null)
    selectionState.writeSelection(null)
    onToastState.readToast()("显示范围已更新，请重新长按")
    return
  }
  val hit = dragHitState.readDragHit()
  // Repeating events are never dragged here. A block is always allowed.
  if (hit != null && !hit.block && hit.item.optString("repeat") != "none") {
    onToastState.readToast()("重复日程请在编辑页修改整个系列")
    dragHitState.writeDragHit(null)
    return
  }
  // The hit and selection are copied so that finishDrag works from values fixed at drag start.
  dragStartState.writeDp(contentPx.dp)
  offsetDpState.writeDp(
    density.run { offsetPxState.readFloat().toDp() } + if (dragFromSelection) 0.dp else 80.dp
  )
  draggingState.writeFlag(true)
  dragPendingState.writeFlag(false)
  dragHitCopyState.writeDragHit(hit)
  selectionCopyState.writeSelection(selectionState.readSelection())
  // Hours between the event's start hour and the slot under the pointer.
  originHourState.writeHour(
    if (hit == null || hit.block) 0
    else {
      // The event's start is cut to the whole hour, so the offset counts whole hour slots. For
      // example, an event at 09:40 with the pointer on the 11:00 slot of the same day gives 2.
      val col = column(scrollPx, hourPx, visible, canvasRectState, lastPointerCopyState.readOffset())
      val start = Instant.parse(hit.item.getString("start")).atZone(SH)
        .withMinute(0).withSecond(0).toInstant()
      val target = at(
        date.plusDays(visible[col].toLong()),
        hour(scrollState, hourHeightPx, days, canvasRectState, lastPointerCopyState.readOffset())
      )
      Duration.between(start, target).toHours().toInt()
    }
  )
  onDragStartState.readBoolCallback()(true)
  onDragEndState.readBoolCallback()(true)
}

private fun finishDrag(
  draggingState: MutableState<Boolean>,
  dragHitCopyState: MutableState<DragHit?>,
  selectionCopyState: MutableState<Selection?>,
  onSelectionState: State<(Selection) -> Unit>,
  snapshotState: State<JSONObject>,
  onToastState: State<(String) -> Unit>,
  rangeState: MutableState<Pair<Instant, Instant>?>,
  rawDragState: MutableState<Boolean>,
  onBlockUpdateState: State<(String, Selection) -> Unit>,
  onEventMoveState: State<(JSONObject, Instant, Instant) -> Unit>,
  dragHitState: MutableState<DragHit?>,
  selectionState: MutableState<Selection?>,
  dragStartState: MutableState<Dp>,
  onDragEndState: State<(Boolean) -> Unit>
) {
  // The finally block runs stopDrag on every return and on any exception, so drag state is always
  // cleared.
  try {
    if (!draggingState.readFlag()) return
    val hit = dragHitCopyState.readDragHit()
    // No hit means a selection was dragged, and only that selection is reported.
    if (hit == null) {
      selectionCopyState.readSelection()?.let { onSelectionState.readSelectionCallback()(it) }
      return
    }
    val name = if (hit.block) "blocks" else "events"
    val snapshot = snapshotState.readJson().items(name).firstOrNull {
      it.optString("id") == hit.item.optString("id")
    }
    // The item changed or disappeared while it was being dragged.
    if (snapshot?.toString() != hit.item.toString()) {
      onToastState.readToast()("活动已更新或删除，本次拖动已取消，请重新操作")
      return
    }
    val range = rangeState.readRange()
    // Nothing is saved unless a raw drag produced a range.
    if (rawDragState.readFlag() && range != null) {
      if (hit.block) {
        val start = range.first.atZone(SH)
        val startMinutes = start.hour * 60 + start.minute
        // The block keeps its length. A start of 14:30 with 2 estimated hours gives minutes 870 to
        // 990.
        onBlockUpdateState.readOnBlockUpdate()(
          hit.item.getString("id"),
          Selection(start.toLocalDate(), startMinutes, startMinutes + hit.item.getInt("estimatedDurationHours") * 60)
        )
      } else if (range.first != Instant.parse(hit.item.getString("start"))) {
        onEventMoveState.readOnEventMove()(hit.item, range.first, range.second)
      }
    }
  } finally {
    stopDrag(
      dragHitCopyState, dragHitState, selectionState, selectionCopyState,
      rangeState, rawDragState, draggingState, dragStartState, onDragEndState
    )
  }
}

// Splits events into groups of overlapping ones and gives each event a column within its group.
private fun layoutEvents(events: List<Occurrence>): List<Placement> {
  val result = mutableListOf<Placement>()
  val group = mutableListOf<Occurrence>()
  var groupEnd = Instant.MIN
  fun flush() {
    val columnEnds = mutableListOf<Instant>()
    // An event reuses the first column whose last event ended at or before its start. Otherwise it
    // opens a new column.
    val assigned = group.map { event ->
      val column = columnEnds.indexOfFirst { it <= event.start }
      if (column < 0) {
        columnEnds += event.end
        event to columnEnds.lastIndex
      } else {
        columnEnds[column] = event.end
        event to column
      }
    }
    // Every event in a group shares the group's final column count, so all of them get equal
    // widths.
    assigned.forEach { (event, column) -> result += Placement(event, column, columnEnds.size) }
    group.clear()
  }
  events.sortedBy { it.start }.forEach { event ->
    if (group.isNotEmpty() && event.start >= groupEnd) flush()
    group += event
    groupEnd = if (group.size == 1) event.end else maxOf(groupEnd, event.end)
  }
  if (group.isNotEmpty()) flush()
  return result
}

private fun MutableState<Dp>.writeDp(value: Dp) { this.value = value }

private fun MutableState<Rect>.writeRect(value: Rect) { this.value = value }

private fun MutableState<Selection?>.writeSelection(value: Selection?) { this.value = value }

private fun MutableState<DragHit?>.writeDragHit(value: DragHit?) { this.value = value }

private fun MutableState<Pair<Instant, Instant>?>.writeRange(value: Pair<Instant, Instant>?) { this.value = value }

private fun MutableIntState.writeHour(value: Int) { intValue = value }

private fun State<List<Occurrence>>.readOccurrences() = value

private fun State<(String, Selection) -> Unit>.readOnBlockUpdate() =
  value

private fun State<(JSONObject, Instant, Instant) -> Unit>.readOnEventMove() =
  value

private fun State<(Boolean) -> Unit>.readBoolCallback() =
  value

private fun State<(String) -> Unit>.readToast() =
  value

private fun State<(Selection) -> Unit>.readSelectionCallback() =
  value

private fun MutableFloatState.writeFloat(value: Float) { floatValue = value }

private fun MutableState<String>.writeKey(value: String) { this.value = value }

private fun State<JSONObject>.readJson() = value
