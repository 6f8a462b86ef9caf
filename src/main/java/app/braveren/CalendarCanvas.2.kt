package app.braveren

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

private fun hourHeight(state: MutableState<Dp>): Dp = state.value

private fun setHourHeight(state: MutableState<Dp>, value: Dp) {
  state.value = value
}

private fun dragHourHeight(state: MutableState<Dp?>): Dp? = state.value

private fun canvasBounds(state: MutableState<Rect>): Rect = state.value

private fun gridBounds(state: MutableState<Rect>): Rect = state.value

private fun committedSelection(state: MutableState<Selection?>): Selection? = state.value

internal fun activeDragHit(state: MutableState<DragHit?>): DragHit? = state.value

private fun pointer(state: MutableState<Offset>): Offset = state.value

private fun setPointer(state: MutableState<Offset>, value: Offset) {
  state.value = value
}

private fun dropRange(state: MutableState<Pair<Instant, Instant>?>): Pair<Instant, Instant>? = state.value

private fun grabHourOffset(state: MutableIntState): Int = state.intValue

private fun dragStarted(state: MutableState<Boolean>): Boolean = state.value

private fun setDragStarted(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun pendingSelection(state: MutableState<Selection?>): Selection? = state.value

private fun pendingDragHit(state: MutableState<DragHit?>): DragHit? = state.value

private fun pressActive(state: MutableState<Boolean>): Boolean = state.value

private fun setPressActive(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun zoomScale(state: MutableFloatState): Float = state.floatValue

private fun pinchHourHeight(state: MutableState<Dp>): Dp = state.value

private fun setPinchHourHeight(state: MutableState<Dp>, value: Dp) {
  state.value = value
}

private fun label(state: MutableState<String>): String = state.value

private fun canvasSize(state: MutableState<IntSize>): IntSize = state.value

private fun setCanvasSize(state: MutableState<IntSize>, value: IntSize) {
  state.value = value
}

private fun column(
  padding: Float,
  axisWidth: Float,
  dayOffsets: List<Int>,
  gridState: MutableState<Rect>,
  position: Offset,
): Int =
  CalendarCoordinates.column(
    position.x,
    gridBounds(gridState).left + padding + axisWidth,
    gridBounds(gridState).width - 2 * padding - axisWidth,
    dayOffsets.size
  )

private fun hour(
  scroll: ScrollState,
  hourHeightPx: Float,
  startHour: Int,
  gridState: MutableState<Rect>,
  position: Offset,
): Int =
  CalendarCoordinates.hour(position.y, gridBounds(gridState).top, scroll.value, hourHeightPx, startHour)

private fun selectionMinute(
  scroll: ScrollState,
  hourHeightPx: Float,
  startHour: Int,
  endHour: Int,
  gridState: MutableState<Rect>,
  position: Offset,
): Int =
  CalendarCoordinates.selectionMinute(
    position.y, gridBounds(gridState).top, scroll.value, hourHeightPx, startHour
  ).coerceIn(startHour * 60, endHour * 60 - 30)

private fun updateTarget(
  startHour: Int,
  endHour: Int,
  startDate: LocalDate,
  dayOffsets: List<Int>,
  pointerState: MutableState<Offset>,
  padding: Float,
  axisWidth: Float,
  gridState: MutableState<Rect>,
  scroll: ScrollState,
  hourHeightPx: Float,
  rangeState: MutableState<Pair<Instant, Instant>?>,
  committedSelectionState: MutableState<Selection?>,
  activeDragHitState: MutableState<DragHit?>,
  pendingSelectionState: MutableState<Selection?>,
  changeCallbackState: State<(Boolean) -> Unit>,
  dragStartedState: MutableState<Boolean>,
  grabHourOffsetState: MutableIntState,
) {
  val column = column(padding, axisWidth, dayOffsets, gridState, pointer(pointerState))
  val hour = hour(scroll, hourHeightPx, startHour, gridState, pointer(pointerState))
  if (gridBounds(gridState).contains(pointer(pointerState)) && column >= 0 && hour in startHour until endHour) {
    if (activeDragHit(activeDragHitState) == null) {
      // Extending a selection that was started by a press on an empty slot.
      val pending = pendingSelection(pendingSelectionState) ?: return
      // Moving onto another day clears the shown selection but keeps the pending one, so returning
      // to the original day brings the selection back.
      if (startDate.plusDays(dayOffsets[column].toLong()) != pending.date) {
        setCommittedSelection(committedSelectionState, null)
        return
      }
      val range = CalendarCoordinates.selectionRange(
        pending.startMinute,
        selectionMinute(scroll, hourHeightPx, startHour, endHour, gridState, pointer(pointerState))
      )
      val selection = Selection(pending.date, range[0], range[1])
      // The change callback fires only when the selection actually differs, not on every pointer
      // move within the same slot.
      if (selection != committedSelection(committedSelectionState)) {
        changeCallback(changeCallbackState)(false)
      }
      setCommittedSelection(committedSelectionState, selection)
      return
    }
    val hit = activeDragHit(activeDragHitState)!!
    // Until the drag has really started, no drop preview is shown.
    if (!dragStarted(dragStartedState)) {
      setRange(rangeState, null)
      return
    }
    // The hour under the pointer minus the hour offset at which the item was grabbed.
    val dropHour = hour - grabHourOffset(grabHourOffsetState)
    // A grab offset larger than the pointer's hour gives a negative drop hour; such drops show no
    // preview.
    if (dropHour in 0 until 24) {
      // Blocks snap to the whole hour, while events keep their own start minute: an event starting
      // at 10:45 dropped on hour 14 starts at 14:45.
      val minuteOffset = if (hit.block) 0L
      else Instant.parse(hit.item.getString("start")).atZone(SH).minute.toLong()
      val day = startDate.plusDays(dayOffsets[column].toLong())
      val start = at(day, dropHour).plusSeconds(minuteOffset * 60)
      // Blocks last their estimated hours; events keep their original length.
      val range = start to start.plusSeconds(
        if (hit.block) hit.item.getInt("estimatedDurationHours") * 3600L
        else Duration.between(
          Instant.parse(hit.item.getString("start")),
          Instant.parse(hit.item.getString("end"))
        ).seconds
      )
      if (range != dropRange(rangeState)) {
        changeCallback(changeCallbackState)(false)
      }
      setRange(rangeState, range)
      return
    }
    setRange(rangeState, null)
    return
  }
  // Leaving the grid, a valid column or the visible hours clears both the drop preview and the
  // selection.
  setRange(rangeState, null)
  setCommittedSelection(committedSelectionState, null)
}

private fun stopDrag(
  activeDragHitState: MutableState<DragHit?>,
  pendingDragHitState: MutableState<DragHit?>,
  pendingSelectionState: MutableState<Selection?>,
  committedSelectionState: MutableState<Selection?>,
  rangeState: MutableState<Pair<Instant, Instant>?>,
  dragStartedState: MutableState<Boolean>,
  pressActiveState: MutableState<Boolean>,
  dragHourHeightState: MutableState<Dp?>,
  stopCallbackState: State<(Boolean) -> Unit>,
) {
  // Resets every piece of press and drag state before the stop callback runs, so the callback sees
  // nothing left over from this gesture.
  setActiveDragHit(activeDragHitState, null)
  setPendingDragHit(pendingDragHitState, null)
  setPendingSelection(pendingSelectionState, null)
  setCommittedSelection(committedSelectionState, null)
  setRange(rangeState, null)
  setDragStarted(dragStartedState, false)
  setPressActive(pressActiveState, false)
  setDp(dragHourHeightState, null)
  stopCallback(stopCallbackState)(false)
}

// Works out what the pointer is over when a press begins: a block, an event or an empty slot.
// Returns whether the press should be handled as a drag or selection.
private fun prepare(
  startDate: LocalDate,
  dayOffsets: List<Int>,
  startHour: Int,
  endHour: Int,
  layoutVersion: Int,
  hourHeight: Dp,
  blockHits: Map<String, DragHit>,
  selectionOnly: Boolean,
  scroll: ScrollState,
  hourHeightPx: Float,
  padding: Float,
  axisWidth: Float,
  labelState: MutableState<String>,
  canvasState: MutableState<Rect>,
  pointerState: MutableState<Offset>,
  pendingDragHitState: MutableState<DragHit?>,
  pendingSelectionState: MutableState<Selection?>,
  gridState: MutableState<Rect>,
  occurrencesState: State<List<Occurrence>>,
  position: Offset,
): Boolean {
  // Records the layout inputs in effect when the press began, joined with "|".
  setLabel(
    labelState,
    listOf(startDate, dayOffsets, startHour, endHour, layoutVersion, hourHeight).joinToString("|")
  )
  // The press position is relative to the canvas; adding its top-left puts it in the same space as
  // the hit rects and the grid bounds.
  setPointer(pointerState, canvasBounds(canvasState).topLeft + position)
  // When several blocks contain the point, the last one in the map's iteration order wins.
  setPendingDragHit(
    pendingDragHitState,
    blockHits.values.lastOrNull { it.block && it.rect.contains(pointer(pointerState)) }
  )
  setPendingSelection(pendingSelectionState, null)
  if (pendingDragHit(pendingDragHitState) != null) {
    // A pressed block starts a drag unless only selection is allowed.
    return !selectionOnly
  }
  val column = column(padding, axisWidth, dayOffsets, gridState, pointer(pointerState))
  if (gridBounds(gridState).contains(pointer(pointerState)) && column >= 0) {
    val hour = hour(scroll, hourHeightPx, startHour, gridState, pointer(pointerState))
    if (hour in startHour until endHour) {
      val day = startDate.plusDays(dayOffsets[column].toLong())
      // Only events overlapping the visible hours of that day are candidates.
      val dayEvents = occurrences(occurrencesState).filter {
        it.start < at(day, endHour) && it.end > at(day, startHour)
      }
      // Converts the pointer's depth into the scrolled grid to a time; with 120 px per hour, 180
      // px down is 1.5 hours after startHour.
      val instant = at(day, startHour).plusMillis(
        ((pointer(pointerState).y - gridBounds(gridState).top + scroll.value) / hourHeightPx * 3600000).toLong()
      )
      val columnWidth = (gridBounds(gridState).width - 2 * padding - axisWidth) / dayOffsets.size
      // Horizontal position within the day column, from 0 to 1.
      val fraction = (pointer(pointerState).x - gridBounds(gridState).left - padding - axisWidth) / columnWidth - column
      // An event is hit when it covers the instant and the fraction falls in its lane's slice;
      // lane 1 of 3 covers 0.333 to 0.667.
      val placement = layoutEvents(dayEvents).lastOrNull { (event, lane, lanes) ->
        instant >= event.start && instant < event.end &&
          fraction >= lane.toFloat() / lanes && fraction < (lane + 1f) / lanes
      }
      if (placement != null) {
        // In selection-only mode, a press on an event is not handled at all.
        if (selectionOnly) return false
        setPendingDragHit(pendingDragHitState, DragHit(placement.e.raw, Rect.Zero, false))
      } else {
        val minute = selectionMinute(scroll, hourHeightPx, startHour, endHour, gridState, pointer(pointerState))
        // An empty slot starts a pending 30-minute selection at the snapped minute.
        setPendingSelection(pendingSelectionState, Selection(day, minute, minute + 30))
      }
      return true
    }
  }
  return false
}
