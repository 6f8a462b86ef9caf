/*
 * Draws one week as a scrollable hour grid with event blocks, request overlays and a drawer of
 * unplaced blocks, and turns long presses into a time selection or a drag of an event or block.
 * CalendarCanvas owns all drag state as remembered snapshot state and passes the same objects to
 * the top-level helpers. A press runs prepare, which records what lies under the pointer and a
 * layout key. After the long-press timeout beginDrag checks that key and freezes the hour height,
 * each move runs updateTarget, and release runs finishDrag before stopDrag resets everything.
 * layoutEvents supplies the side-by-side columns used for both drawing and hit-testing.
 */
package app.braveren

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import java.time.Duration
import java.time.Instant
import java.time.LocalDate

import kotlin.math.roundToInt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * The calendar canvas: the week grid with its event blocks, drag-and-drop handling,
 * the unplaced-block drawer and the floating time hint while dragging.
 */
@Composable
fun CalendarCanvas(
    state: JSONObject,
    week: LocalDate,
    days: List<Int>,
    from: Int,
    to: Int,
    modifier: Modifier,
    onExpand: () -> Unit,
    onSelect: (Selection) -> Unit,
    onDetail: (JSONObject) -> Unit,
    onPlace: (String, Selection) -> Unit,
    pulse: (Boolean) -> Unit,
    drawer: Boolean,
    onDrawer: () -> Unit,
    onBlock: (JSONObject) -> Unit,
    onNewBlock: () -> Unit,
    timeScale: Int,
    onDragging: (Boolean) -> Unit,
    onMove: (JSONObject, Instant, Instant) -> Unit,
    onNotice: (String) -> Unit,
    onDate: (LocalDate) -> Unit,
    preview: JSONObject? = null,
    reviewMode: Boolean = false,
    scroll: ScrollState,
    focusEventId: String? = null
) {
    val density = LocalDensity.current
    // Height of the grid viewport while no drag is held; it feeds the hour-height policy, so the
    // grid rescales with the screen but not while a drag collapses the drawer.
    val restingViewport = remember { mutableStateOf(0.dp) }
    // Set by beginDrag to the hour height in use and cleared by stopDrag; while set it overrides
    // the computed value, so the pixel-to-time mapping stays the same for the whole drag.
    val frozenHeight = remember { mutableStateOf<Dp?>(null) }
    // The base value is 52 divided by the clamped scale: timeScale 2 gives 26.0, and any scale
    // above 3 is treated as 3, giving about 17.3. The policy also gets the resting viewport height
    // in dp and the number of visible hours.
    val hourHeight = frozenHeight.value ?: CalendarLayoutPolicy.hourHeight(
        52.0f / timeScale.coerceIn(1, 3),
        restingViewport.value.value,
        to - from
    ).dp
    val hourPx = with(density) { hourHeight.toPx() }
    // 44 dp matches the width of the hour-label column, so pointer x can be mapped past it to a
    // day column.
    val gutter = with(density) { 44.dp.toPx() }
    // Recomputed only when state or week changes by equality; JSONObject does not override equals,
    // so only a new state object refreshes the list. The window passed to occurrences runs from
    // at(week) to at(week plus 7 days).
    val baseEvents = remember(state, week) {
        val weekStart = at(week)
        val weekEnd = at(week.plusDays(7L))
        occurrences(items(state, "events"), weekStart, weekEnd)
    }
    // Bounds of draggable events ("e:") and drawer blocks ("b:") in root coordinates.
    val hits = remember { mutableMapOf<String, DragHit>() }
    // Bounds of the outer Box; gesture offsets are local to it, so adding its topLeft turns them
    // into root coordinates.
    val rootRect = remember { mutableStateOf(Rect.Zero) }
    // Bounds of the scrolling grid viewport in root coordinates; the helpers treat it as the grid
    // area for hit-testing and for the auto-scroll edges.
    val viewRect = remember { mutableStateOf(Rect.Zero) }
    // Selection currently shown as an overlay; finishDrag passes it to onSelect on release.
    val selected = remember { mutableStateOf<Selection?>(null) }
    // Item being dragged after beginDrag accepts a press; null during a selection drag or when
    // idle.
    val active = remember { mutableStateOf<DragHit?>(null) }
    // Latest pointer position in root coordinates, written by prepare and by each move while held.
    val pointer = remember { mutableStateOf(Offset.Zero) }
    // Drop range computed by updateTarget; finishDrag uses it as the item's new time.
    val targetRange = remember { mutableStateOf<Pair<Instant, Instant>?>(null) }
    // Whole hours between the dragged event's start hour and the row it was grabbed in;
    // updateTarget subtracts it from the pointer's hour so the event keeps its position under the
    // finger.
    val grabOffset = remember { mutableIntStateOf(0) }
    // Becomes true on the first pointer change or auto-scroll tick after beginDrag; until then
    // updateTarget shows no drop range for an item and finishDrag saves nothing.
    val hasMoved = remember { mutableStateOf(false) }
    // Held through rememberUpdatedState so the gesture coroutine, started once, always reads the
    // current events and callbacks rather than those captured when it began.
    val latestEvents = rememberUpdatedState(baseEvents)
    val latestPlace = rememberUpdatedState(onPlace)
    val latestMove = rememberUpdatedState(onMove)
    val latestDragging = rememberUpdatedState(onDragging)
    val latestNotice = rememberUpdatedState(onNotice)
    val latestPulse = rememberUpdatedState(pulse)
    val latestSelect = rememberUpdatedState(onSelect)
    // Selection created by prepare when a press lands on an empty slot; updateTarget extends from
    // its start minute.
    val anchor = remember { mutableStateOf<Selection?>(null) }
    // Item under the press, recorded by prepare and promoted to the active drag by beginDrag.
    val pendingHit = remember { mutableStateOf<DragHit?>(null) }
    // True from beginDrag until stopDrag; it gates auto-scroll, the back handler, the floating
    // hint and the collapsed drawer.
    val held = remember { mutableStateOf(false) }
    // Drawer height in pixels, measured only while no drag is held; beginDrag turns it into bottom
    // room for the grid.
    val drawerPx = remember { mutableFloatStateOf(0.0f) }
    // Extra bottom padding for the scrolling content during a drag, set by beginDrag from the
    // drawer height plus 80 dp outside review mode.
    val dragBottom = remember { mutableStateOf(0.dp) }
    // Layout key written by prepare on press and compared by beginDrag on long press.
    val preparedFrame = remember { mutableStateOf("") }
    // Measured size of the floating hint; zero until its first layout pass.
    val hintSize = remember { mutableStateOf(IntSize.Zero) }
    val latestState = rememberUpdatedState(state)
    // 8 dp matches the horizontal padding of the scrolling row; column() and prepare subtract it
    // on both sides of the grid.
    val inset = with(density) { 8.dp.toPx() }

    // If the canvas leaves composition mid-drag, the parent still receives dragging = false.
    DisposableEffect(Unit) {
        onDispose {
            latestDragging.value(false)
        }
    }

    // Back cancels a held drag through the same reset as a cancelled gesture, so nothing is saved.
    BackHandler(enabled = held.value) {
        stopDrag(
            active, pendingHit, anchor, selected, targetRange, hasMoved, held,
            frozenHeight, latestDragging
        )
    }

    // Auto-scroll while a drag is held near the top or bottom edge of the viewport.
    LaunchedEffect(held.value) {
        // Loops every 16 ms while held; the effect is keyed on held, so it restarts with each new
        // drag and ends once stopDrag clears the flag.
        while (held.value) {
            if (viewRect.value.contains(pointer.value)) {
                // Within 36 dp of an edge the grid scrolls 8 px per tick: at 2x density the band
                // is 72 px, so a pointer 50 px below the viewport top scrolls up by 8 each frame.
                val edge = with(density) { 36.dp.toPx() }
                val amount = when {
                    pointer.value.y < viewRect.value.top + edge -> -8.0f
                    pointer.value.y > viewRect.value.bottom - edge -> 8.0f
                    else -> 0.0f
                }
                // Scrolling moves content under a still pointer, so an item drag counts as moved
                // and the target is recomputed from the new scroll value.
                if (amount != 0.0f) {
                    // verticalScroll is disabled while held, which only blocks user scrolling;
                    // scrollBy still moves the content.
                    scroll.scrollBy(amount)
                    if (active.value != null) hasMoved.value = true
                    updateTarget(
                        from, to, week, days, pointer, inset, gutter, viewRect, scroll, hourPx,
                        targetRange, selected, active, anchor, latestPulse, hasMoved,
                        grabOffset
                    )
                }
            }
            delay(16L)
        }
    }

    // Scroll so that the previewed or focused event is in view.
    LaunchedEffect(preview?.optString("id"), focusEventId, week, days.toString(), timeScale, from, to) {
        // A preview wins over focusEventId; if neither gives an event, nothing scrolls.
        val focused = preview ?: items(state, "events").firstOrNull {
            it.optString("id") == focusEventId
        }
        focused?.apply {
            val hour = Instant.parse(getString("start")).atZone(SH).hour
            // Scrolls to one hour before the start hour, counted from from: with from 6 and a 9
            // o'clock start it scrolls 2 hours down; a start at 7 or earlier gives 0.
            scroll.scrollTo(((hour - 1 - from).coerceAtLeast(0) * hourPx).toInt())
        }
    }

    // Each occurrence counts once even when it overlaps several shown days, since any() stops at
    // the first match; it counts if on some shown day it starts before at(day, from) and ends
    // after at(day).
    val beforeCount = baseEvents.count { occurrence ->
        days.any { day ->
            occurrence.start < at(week.plusDays(day.toLong()), from) &&
                occurrence.end > at(week.plusDays(day.toLong()))
        }
    }
    // Counts occurrences that on some shown day end after at(day, to) and start before at(day +
    // 1), again once per occurrence.
    val afterCount = baseEvents.count { occurrence ->
        days.any { day ->
            occurrence.end > at(week.plusDays(day.toLong()), to) &&
                occurrence.start < at(week.plusDays(day + 1L))
        }
    }

    // rootRect comes from this same Box, so the local offsets the gesture reports convert to root
    // coordinates by adding its topLeft. The five lambdas are the prepare, begin, move, finish and
    // stop steps of calendarGestures.
    Box(
        modifier = modifier
            .then(Modifier.onGloballyPositioned { rootRect.value = it.boundsInRoot() })
            .calendarGestures(
                { offset ->
                    prepare(
                        week, days, from, to, timeScale, hourHeight, hits, reviewMode, scroll,
                        hourPx, inset, gutter, preparedFrame, rootRect, pointer, pendingHit,
                        anchor, viewRect, latestEvents, offset
                    )
                },
                {
                    // hourHeight.value is the bare dp number; beginDrag rebuilds it with .dp so
                    // its key string matches the one prepare built from the Dp itself.
                    beginDrag(
                        week, days, from, to, timeScale, hourHeight.value, density, reviewMode,
                        preparedFrame, pendingHit, anchor, latestNotice, frozenHeight, drawerPx,
                        dragBottom, held, hasMoved, active, selected, pointer, inset, gutter,
                        viewRect, scroll, hourPx, grabOffset, latestPulse, latestDragging
                    )
                },
                { offset ->
                    if (held.value) {
                        // Moves are ignored unless beginDrag accepted the press; any change of
                        // position marks the drag as moved.
                        val next = rootRect.value.topLeft + offset
                        if (next != pointer.value) hasMoved.value = true
                        pointer.value = next
                        updateTarget(
                            from, to, week, days, pointer, inset, gutter, viewRect, scroll,
                            hourPx, targetRange, selected, active, anchor, latestPulse, hasMoved,
                            grabOffset
                        )
                    }
                },
                {
                    // Runs on release; finishDrag always ends by calling stopDrag, whether or not
                    // anything was saved.
                    finishDrag(
                        held, active, selected, latestSelect, latestState, latestNotice,
                        targetRange, hasMoved, latestPlace, latestMove, pendingHit, anchor,
                        frozenHeight, latestDragging
                    )
                },
                {
                    stopDrag(
                        active, pendingHit, anchor, selected, targetRange, hasMoved, held,
                        frozenHeight, latestDragging
                    )
                }
            )
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Hidden while an item is dragged and in review mode; during a selection drag active
            // is null, so the button stays.
            if (active.value == null && beforeCount > 0 && !reviewMode) {
                TextButton(onClick = onExpand, modifier = Modifier.fillMaxWidth()) {
                    Text("早于当前范围 $beforeCount · 展开", fontSize = 11.sp)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 44 dp keeps the header aligned with the hour-label column and with the gutter
                // used in hit-testing.
                Text("24h", modifier = Modifier.width(44.dp), fontSize = 10.sp, color = ink.copy(alpha = 0.6f))
                days.forEach { day ->
                    val date = week.plusDays(day.toLong())
                    // Weight 1 per day matches the day columns of the grid below, so headers line
                    // up with their columns; tapping a date is blocked while a press is held and
                    // in review mode.
                    Column(
                        modifier = Modifier
                            .weight(1.0f)
                            .heightIn(min = 48.dp)
                            .clickable(enabled = !held.value && !reviewMode) {
                                onDate(date)
                            }
                            .padding(vertical = 3.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            daysText[day],
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            color = ink.copy(alpha = 0.65f)
                        )
                        val isToday = date == today()
                        Text(
                            date.dayOfMonth.toString(),
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (isToday) green else Color.Transparent)
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            fontSize = 18.sp,
                            lineHeight = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // Takes the height left over by the header, expand buttons and drawer.
            Box(
                modifier = Modifier
                    .weight(1.0f)
                    .fillMaxWidth()
                    .onGloballyPositioned {
                        // viewRect follows every layout, but the resting height keeps its value
                        // from before the drag so the drawer collapse does not change the hour
                        // height.
                        viewRect.value = it.boundsInRoot()
                        if (!held.value) {
                            restingViewport.value = with(density) { it.size.height.toDp() }
                        }
                    }
                    .clip(RoundedCornerShape(8.dp))
            ) {
                // User scrolling is off while held so the gesture owns the pointer and auto-scroll
                // moves the content; during a drag the content also gets dragBottom of extra room
                // at the bottom.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scroll, enabled = !held.value)
                        .padding(horizontal = 8.dp)
                        .padding(bottom = if (held.value) dragBottom.value else 0.dp)
                ) {
                    Column(modifier = Modifier.width(44.dp)) {
                        // One row per visible hour, each hourHeight tall, so the labels line up
                        // with the day columns of height hourHeight × (to − from).
                        for (hour in from until to) {
                            Box(modifier = Modifier.height(hourHeight).fillMaxWidth()) {
                                Text(
                                    String.format("%02d:00", hour),
                                    color = ink.copy(alpha = 0.8f),
                                    fontSize = 10.sp,
                                    lineHeight = 12.sp
                                )
                                HorizontalDivider(
                                    modifier = Modifier.align(Alignment.CenterEnd).width(6.dp),
                                    color = ink.copy(alpha = 0.25f)
                                )
                                // The half-hour mark is drawn only at time scale 1, placed half an
                                // hour down the row.
                                if (timeScale == 1) {
                                    Text(
                                        ":30",
                                        modifier = Modifier
                                            .offset(y = hourHeight / 2)
                                            .padding(start = 12.dp),
                                        color = ink.copy(alpha = 0.5f),
                                        fontSize = 9.sp,
                                        lineHeight = 11.sp
                                    )
                                }
                            }
                        }
                    }
                    days.forEach { day ->
                        val date = week.plusDays(day.toLong())
                        // Keeps occurrences that overlap this date between at(date, from) and
                        // at(date, to).
                        val dayEvents = baseEvents.filter { occurrence ->
                            occurrence.start < at(date, to) && occurrence.end > at(date, from)
                        }
                        // With a 52 dp hour height and hours 8 to 20 the column is 624 dp tall;
                        // the today date gets its own background.
                        BoxWithConstraints(
                            modifier = Modifier
                                .weight(1.0f)
                                .height(hourHeight * (to - from))
                                .background(Color(if (date == today()) 0xFFF0F8EA else 0xFFFBFDF9))
                        ) {
                            val laneWidth = maxWidth
                            Canvas(Modifier.fillMaxSize(), HourGridDraw(day, days, from, to, hourPx, timeScale))
                            // Each Placement gives an event its column and the column count of its
                            // overlap group.
                            for ((occurrence, column, columns) in layoutEvents(dayEvents)) {
                                // Start and end are clipped to the visible window before being
                                // turned into hours from at(date, from): an event from 30 minutes
                                // before that point to 75 minutes after it gets top 0 and length
                                // 1.25, drawn 1.25 × hourHeight tall; minutes are truncated by
                                // toMinutes.
                                val start = maxOf(occurrence.start, at(date, from))
                                val end = minOf(occurrence.end, at(date, to))
                                val top = Duration.between(at(date, from), start).toMinutes() / 60.0f
                                val length = Duration.between(start, end).toMinutes() / 60.0f
                                // Width is split evenly by the group's column count; the 1 dp
                                // shift and 2 dp shrink leave a gap between neighbours, and 8 dp
                                // width and 4 dp height are minimums so very short events stay
                                // visible.
                                val columnWidth = laneWidth / columns
                                // The date is part of the key, so an event spanning several days
                                // registers one entry per column.
                                val hitKey = "e:" + occurrence.id + ":" + date
                                // Drops the entry when this block leaves composition so stale
                                // bounds are not kept in hits.
                                DisposableEffect(hitKey) {
                                    onDispose { hits.remove(hitKey) }
                                }
                                val timeText = local(occurrence.start.toString()) + " — " +
                                    local(occurrence.end.toString())
                                Surface(
                                    onClick = {
                                        if (active.value == null) {
                                            latestPulse.value(false)
                                            onDetail(occurrence.raw)
                                        }
                                    },
                                    modifier = Modifier
                                        .offset(x = column * columnWidth + 1.dp, y = top * hourHeight)
                                        .width((columnWidth - 2.dp).coerceAtLeast(8.dp))
                                        .height((length * hourHeight).coerceAtLeast(4.dp))
                                        .semantics(properties = ContentDescriptionSetter(occurrence, timeText))
                                        .onGloballyPositioned {
                                            hits[hitKey] = DragHit(occurrence.raw, it.boundsInRoot(), false)
                                        },
                                    shape = RoundedCornerShape(6.dp),
                                    color = Color(
                                        if (occurrence.raw.optString("source") == "request") 0xFFCCEABE
                                        else 0xFFD9EFCF
                                    )
                                ) {
                                    EventLabelContent(occurrence)()
                                }
                            }
                            // Each overlay holds start, end and label; the label prefix picks the
                            // tint further down.
                            val overlays = mutableListOf<Triple<Instant, Instant, String>>()
                            if (preview != null) {
                                // A pending or suggested preview shows its own time range.
                                if (preview.optString("status") in listOf("pending", "suggested")) {
                                    overlays.add(
                                        Triple(
                                            Instant.parse(preview.getString("start")),
                                            Instant.parse(preview.getString("end")),
                                            "待审核 · 不占位"
                                        )
                                    )
                                }
                                // A suggested or rescheduling preview with a proposed start also
                                // shows the proposed range, so a suggested preview can add two
                                // overlays.
                                if (!preview.isNull("proposedStart") &&
                                    preview.optString("status") in listOf("suggested", "rescheduling")
                                ) {
                                    overlays.add(
                                        Triple(
                                            Instant.parse(preview.getString("proposedStart")),
                                            Instant.parse(preview.getString("proposedEnd")),
                                            "建议改期 · 不占位"
                                        )
                                    )
                                }
                            }
                            // conflicts counts week occurrences overlapping the drop range,
                            // skipping those with the dragged item's id; the label shows the
                            // count, or the plain placement label when it is zero.
                            targetRange.value?.let { (rangeStart, rangeEnd) ->
                                val conflicts = latestEvents.value.count {
                                    it.id != active.value?.item?.optString("id") &&
                                        it.start < rangeEnd && it.end > rangeStart
                                }
                                overlays.add(
                                    Triple(rangeStart, rangeEnd, if (conflicts > 0) "冲突 $conflicts" else "放置")
                                )
                            }
                            // The selection overlay appears only in its own date column and not
                            // while an item is dragged; its empty label falls through to the
                            // default tint.
                            selected.value?.takeIf { it.date == date && active.value == null }?.let {
                                overlays.add(Triple(it.startInstant, it.endInstant, ""))
                            }
                            // Each overlay is drawn only in day columns it overlaps, clipped to
                            // the visible window the same way as events.
                            overlays.forEach { (overlayStart, overlayEnd, label) ->
                                if (overlayStart < at(date, to) && overlayEnd > at(date, from)) {
                                    val top = Duration.between(
                                        at(date, from),
                                        maxOf(overlayStart, at(date, from))
                                    ).toMinutes() / 60.0f
                                    val length = Duration.between(
                                        maxOf(overlayStart, at(date, from)),
                                        minOf(overlayEnd, at(date, to))
                                    ).toMinutes() / 60.0f
                                    // The tint is chosen by label prefix, so changing a label's
                                    // wording means changing the matching prefix here.
                                    val tint = when {
                                        label.startsWith("冲突") -> Color(0xFFCE493A)
                                        label.startsWith("建议") -> Color(0xFF367DB0)
                                        label.startsWith("待审核") -> Color(0xFFC99112)
                                        else -> green
                                    }
                                    Box(
                                        modifier = Modifier
                                            .offset(y = top * hourHeight)
                                            .fillMaxWidth()
                                            .height(length * hourHeight)
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(tint.copy(alpha = 0.25f))
                                            .border(2.dp, tint, RoundedCornerShape(8.dp))
                                    ) {
                                        Text(label, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Shown under the same conditions as the top button, for occurrences running past to.
            if (active.value == null && afterCount > 0 && !reviewMode) {
                TextButton(onClick = onExpand, modifier = Modifier.fillMaxWidth()) {
                    Text("晚于当前范围 $afterCount · 展开全天", fontSize = 11.sp)
                }
            }
            if (!reviewMode) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned {
                            // Measured only while no drag is held, because the height(0.dp) later
                            // in this chain makes the reported size zero during a drag; beginDrag
                            // reads this value for dragBottom.
                            if (!held.value) drawerPx.floatValue = it.size.height.toFloat()
                        }
                        .then(
                            // Collapse the drawer while a drag is held.
                            if (held.value) Modifier.height(0.dp).alpha(0.0f).clearAndSetSemantics { }
                            else Modifier
                        )
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (drawer) mint else Color.White)
                        .padding(horizontal = 12.dp)
                ) {
                    // Collapsed drawer: a single button showing the count of blocks whose state is
                    // unplaced.
                    if (!drawer) {
                        TextButton(
                            onClick = onDrawer,
                            modifier = Modifier.align(Alignment.CenterHorizontally).heightIn(min = 48.dp),
                            enabled = !held.value,
                            shape = RoundedCornerShape(20.dp)
                        ) {
                            Icon(Icons.Default.Menu, null, modifier = Modifier.size(18.dp), tint = ink)
                            Spacer(Modifier.width(8.dp))
                            val pendingCount = items(state, "blocks").count {
                                it.optString("state") == "unplaced"
                            }
                            Text("积木盒 · $pendingCount", fontSize = 13.sp, color = ink)
                            Icon(
                                Icons.Default.KeyboardArrowUp,
                                "展开积木盒",
                                modifier = Modifier.size(18.dp),
                                tint = ink
                            )
                        }
                    }
                    // Expanded drawer header: the toggle is disabled while an item is dragged, and
                    // the new-block button while any press is held.
                    if (drawer) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = onDrawer, enabled = active.value == null) {
                                val pendingCount = items(state, "blocks").count {
                                    it.optString("state") == "unplaced"
                                }
                                Text("积木盒 $pendingCount · " + (if (drawer) "收起" else "展开"))
                            }
                            Spacer(Modifier.weight(1.0f))
                            TextButton(onClick = onNewBlock, enabled = !held.value) {
                                Text("+ 新积木")
                            }
                        }
                    }
                    if (drawer) {
                        // The block list is capped at 154 dp and scrolls with its own scroll
                        // state, separate from the grid's.
                        Column(
                            modifier = Modifier
                                .heightIn(max = 154.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Only unplaced blocks are listed and registered as drag targets.
                            val blocks = items(state, "blocks").filter {
                                it.optString("state") == "unplaced"
                            }
                            if (blocks.isEmpty()) {
                                Text(
                                    "还没确定时间的事，先放这里。",
                                    modifier = Modifier.padding(bottom = 16.dp),
                                    fontSize = 12.sp
                                )
                            }
                            // Each block registers its root bounds with the block flag set, which
                            // is what prepare tests first on a press; the entry is removed when
                            // the block leaves composition.
                            blocks.forEach { block ->
                                val hitKey = "b:" + block.getString("id")
                                DisposableEffect(hitKey) {
                                    onDispose { hits.remove(hitKey) }
                                }
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(Color.White)
                                        .clickable(enabled = active.value == null) { onBlock(block) }
                                        .onGloballyPositioned {
                                            hits[hitKey] = DragHit(block, it.boundsInRoot(), true)
                                        }
                                        .padding(12.dp)
                                ) {
                                    Text(
                                        block.getString("title") + " · " +
                                            block.getInt("estimatedDurationHours") + "小时",
                                        fontWeight = FontWeight.Bold
                                    )
                                    val expiresOn = block.getString("expiresOn")
                                    // A zero or missing interval reads as no reminder, since
                                    // optInt returns 0 for a missing key; otherwise any failure
                                    // reading or formatting nextReminderAt falls back to a fixed
                                    // label.
                                    val reminder = if (block.optInt("reminderIntervalHours") == 0) {
                                        "不提醒"
                                    } else {
                                        "下次 " + runCatching {
                                            local(block.getString("nextReminderAt"))
                                        }.getOrDefault("稍后")
                                    }
                                    SmallNote(expiresOn + " 到期 · " + reminder)
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                }
            }
        }
        // The floating hint exists only while a press is held.
        if (held.value) {
            // Before a drop range exists, an event drag falls back to the event's current times; a
            // block has no fallback.
            val range = targetRange.value ?: active.value?.takeIf { !it.block }?.let {
                Instant.parse(it.item.getString("start")) to Instant.parse(it.item.getString("end"))
            }
            // A selection drag shows the selection's label, or a prompt once updateTarget has
            // cleared it because the pointer left that day; an item drag shows the range or drag
            // instructions.
            val hintText = if (active.value == null) {
                selected.value?.timeLabel ?: "请回到同一天的时间列"
            } else {
                range?.let { CalendarTimeLabel.range(it.first, it.second) } ?: "拖到日历\n靠近边缘可滚动"
            }
            val safeTop = WindowInsets.statusBars.getTop(density).toFloat()
            val gap = with(density) { 40.dp.toPx() }
            // Before the first measurement the hint size is zero, so 72 dp is used as its height.
            val hintHeight = if (hintSize.value.height > 0) {
                hintSize.value.height.toFloat()
            } else {
                with(density) { 72.dp.toPx() }
            }
            // The hint floats above the pointer, kept inside the root width and below the status bar.
            Surface(
                modifier = Modifier
                    .offset {
                        // These reads happen in the offset lambda at placement. x centres the hint
                        // on the pointer and clamps it to the Box width: with width 400 px, hint
                        // 200 px and pointer 50 px from the left, 50 − 100 = −50 becomes 0. y puts
                        // it 40 dp above the pointer but not above the status bar plus 8 dp, both
                        // converted from root to Box coordinates.
                        IntOffset(
                            (pointer.value.x - rootRect.value.left - hintSize.value.width / 2.0f)
                                .coerceIn(0.0f, (rootRect.value.width - hintSize.value.width).coerceAtLeast(0.0f))
                                .roundToInt(),
                            (pointer.value.y - rootRect.value.top - hintHeight - gap)
                                .coerceAtLeast(safeTop + inset - rootRect.value.top)
                                .roundToInt()
                        )
                    }
                    .widthIn(max = 260.dp)
                    .onSizeChanged { hintSize.value = it },
                shape = RoundedCornerShape(12.dp),
                color = ink,
                shadowElevation = 4.dp
            ) {
                Text(
                    hintText,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}

private fun hourHeight(state: MutableState<Dp>): Dp = state.value

private fun setHourHeight(state: MutableState<Dp>, value: Dp) {
  state.value = value
}

private fun dragHourHeight(state: MutableState<Dp?>): Dp? = state.value

/**
 * Function-form accessors over the state objects remembered in CalendarCanvas; each reads or
 * writes value directly, so a write from the gesture coroutine is seen by the next recomposition.
 */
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

private fun key(state: MutableState<String>): String = state.value

private fun canvasSize(state: MutableState<IntSize>): IntSize = state.value

private fun setCanvasSize(state: MutableState<IntSize>, value: IntSize) {
  state.value = value
}

private fun setRange(state: MutableState<Pair<Instant, Instant>?>, value: Pair<Instant, Instant>?) {
  state.value = value
}

private fun setCommittedSelection(state: MutableState<Selection?>, value: Selection?) {
  state.value = value
}

private fun setActiveDragHit(state: MutableState<DragHit?>, value: DragHit?) {
  state.value = value
}

private fun setPendingDragHit(state: MutableState<DragHit?>, value: DragHit?) {
  state.value = value
}

private fun setPendingSelection(state: MutableState<Selection?>, value: Selection?) {
  state.value = value
}

private fun setDp(state: MutableState<Dp?>, value: Dp?) {
  state.value = value
}

private fun setKey(state: MutableState<String>, value: String) {
  state.value = value
}

private fun changeCallback(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value

private fun draggingCallback(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value

private fun occurrences(state: State<List<Occurrence>>): List<Occurrence> = state.value

/**
 * Maps pointer x to a day column inside the grid minus 8 dp padding on each side and the 44 dp
 * gutter: with a viewport from 0 to 400 px, 16 px padding and an 88 px gutter, days start at 104
 * px and share 280 px, 40 px each for seven days. Callers treat a negative result as outside any
 * column.
 */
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

/**
 * Passes the scroll value along with the viewport top, so the pointer's y is read against the
 * scrolled content rather than the screen.
 */
private fun hour(
  scroll: ScrollState,
  hourHeightPx: Float,
  startHour: Int,
  gridState: MutableState<Rect>,
  position: Offset,
): Int =
  CalendarCoordinates.hour(position.y, gridBounds(gridState).top, scroll.value, hourHeightPx, startHour)

/**
 * Clamped so a selection of SELECTION_MINUTES still fits: with hours 8 to 20 the result lies
 * between 480 and 1200 minus SELECTION_MINUTES.
 */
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
  ).coerceIn(startHour * 60, endHour * 60 - CalendarCoordinates.SELECTION_MINUTES)

/**
 * Recomputes the drop range or the selection from the current pointer, scroll and grid bounds; it
 * runs on each move and each auto-scroll tick. Only a pointer inside the grid, in a day column and
 * in a visible hour keeps a result; anything else clears both the range and the selection.
 */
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
      // With no anchor the press did not start a selection, so there is nothing to extend. Moving
      // to another day clears the shown selection but keeps the anchor, so returning to the
      // anchor's day restores it.
      if (startDate.plusDays(dayOffsets[column].toLong()) != pending.date) {
        setCommittedSelection(committedSelectionState, null)
        return
      }
      // selectionRange gets the anchor's start minute and the clamped minute under the pointer;
      // its two results become the selection's start and end.
      val range = CalendarCoordinates.selectionRange(
        pending.startMinute,
        selectionMinute(scroll, hourHeightPx, startHour, endHour, gridState, pointer(pointerState))
      )
      val selection = Selection(pending.date, range[0], range[1])
      // pulse(false) runs only when the selection actually changes.
      if (selection != committedSelection(committedSelectionState)) {
        changeCallback(changeCallbackState)(false)
      }
      setCommittedSelection(committedSelectionState, selection)
      return
    }
    val hit = activeDragHit(activeDragHitState)!!
    // Until the pointer has moved, no drop range is shown.
    if (!dragStarted(dragStartedState)) {
      setRange(rangeState, null)
      return
    }
    // The hour under the pointer minus the hour offset at which the item was grabbed.
    val dropHour = hour - grabHourOffset(grabHourOffsetState)
    // dropHour is checked against the whole day, not just from to to, so an event grabbed lower
    // down can land in an hour above from.
    if (dropHour in 0 until 24) {
      // Blocks start on the hour; events keep their original minute. A 9:30–10:45 event grabbed in
      // the 10 row and held over the 14 row gets dropHour 13, starting at(day, 13) plus 30 minutes
      // and lasting 75 minutes.
      val minuteOffset = if (hit.block) 0L
      else Instant.parse(hit.item.getString("start")).atZone(SH).minute.toLong()
      val day = startDate.plusDays(dayOffsets[column].toLong())
      val start = at(day, dropHour).plusSeconds(minuteOffset * 60)
      // The length is the block's estimated hours or the event's own duration, in seconds.
      val range = start to start.plusSeconds(
        if (hit.block) hit.item.getInt("estimatedDurationHours") * 3600L
        else Duration.between(
          Instant.parse(hit.item.getString("start")),
          Instant.parse(hit.item.getString("end"))
        ).seconds
      )
      // pulse(false) runs only when the drop range actually changes.
      if (range != dropRange(rangeState)) {
        changeCallback(changeCallbackState)(false)
      }
      setRange(rangeState, range)
      return
    }
    setRange(rangeState, null)
    return
  }
  setRange(rangeState, null)
  setCommittedSelection(committedSelectionState, null)
}

/**
 * Returns all press and drag state to idle and reports dragging = false; used by the back handler,
 * gesture stop and cancel, and at the end of every finishDrag. Clearing the frozen hour height
 * lets the grid follow the viewport again.
 */
private fun stopDrag(
  activeDragHitState: MutableState<DragHit?>,
  pendingDragHitState: MutableState<DragHit?>,
  pendingSelectionState: MutableState<Selection?>,
  committedSelectionState: MutableState<Selection?>,
  rangeState: MutableState<Pair<Instant, Instant>?>,
  dragStartedState: MutableState<Boolean>,
  pressActiveState: MutableState<Boolean>,
  dragHourHeightState: MutableState<Dp?>,
  draggingCallbackState: State<(Boolean) -> Unit>,
) {
  setActiveDragHit(activeDragHitState, null)
  setPendingDragHit(pendingDragHitState, null)
  setPendingSelection(pendingSelectionState, null)
  setCommittedSelection(committedSelectionState, null)
  setRange(rangeState, null)
  setDragStarted(dragStartedState, false)
  setPressActive(pressActiveState, false)
  setDp(dragHourHeightState, null)
  draggingCallback(draggingCallbackState)(false)
}

// Works out what the pointer is over when a press begins: a block, an event or an empty slot.
// Returns whether the press should be handled as a drag or selection.
private fun prepare(
  startDate: LocalDate,
  dayOffsets: List<Int>,
  startHour: Int,
  endHour: Int,
  timeScale: Int,
  hourHeight: Dp,
  blockHits: Map<String, DragHit>,
  selectionOnly: Boolean,
  scroll: ScrollState,
  hourHeightPx: Float,
  padding: Float,
  axisWidth: Float,
  keyState: MutableState<String>,
  canvasState: MutableState<Rect>,
  pointerState: MutableState<Offset>,
  pendingDragHitState: MutableState<DragHit?>,
  pendingSelectionState: MutableState<Selection?>,
  gridState: MutableState<Rect>,
  occurrencesState: State<List<Occurrence>>,
  position: Offset,
): Boolean {
  // Records the layout at press time; beginDrag rebuilds the same list in the same order and
  // refuses the press if the strings differ.
  setKey(
    keyState,
    listOf(startDate, dayOffsets, startHour, endHour, timeScale, hourHeight).joinToString("|")
  )
  // This pointer value is also what beginDrag later reads, since moves are ignored until the press
  // is held.
  setPointer(pointerState, canvasBounds(canvasState).topLeft + position)
  // Drawer blocks are checked first; lastOrNull picks the last registered among overlapping
  // bounds, as mutableMapOf keeps insertion order.
  setPendingDragHit(
    pendingDragHitState,
    blockHits.values.lastOrNull { it.block && it.rect.contains(pointer(pointerState)) }
  )
  // A stale selection from an earlier press is dropped before deciding what this press is.
  setPendingSelection(pendingSelectionState, null)
  // A block press becomes a drag unless the canvas is in selection-only mode.
  if (pendingDragHit(pendingDragHitState) != null) {
    return !selectionOnly
  }
  val column = column(padding, axisWidth, dayOffsets, gridState, pointer(pointerState))
  if (gridBounds(gridState).contains(pointer(pointerState)) && column >= 0) {
    val hour = hour(scroll, hourHeightPx, startHour, gridState, pointer(pointerState))
    if (hour in startHour until endHour) {
      val day = startDate.plusDays(dayOffsets[column].toLong())
      val dayEvents = occurrences(occurrencesState).filter {
        it.start < at(day, endHour) && it.end > at(day, startHour)
      }
      // Pointer y in scrolled content, divided by the hour height, is the time after at(day,
      // startHour): with 100 px hours, y 150 px below the viewport top and scroll 50, that is 2
      // hours, or 7,200,000 ms.
      val instant = at(day, startHour).plusMillis(
        ((pointer(pointerState).y - gridBounds(gridState).top + scroll.value) / hourHeightPx * 3600000).toLong()
      )
      // Same column width as column(), so the offset divided by it minus the column index is the
      // position within that day.
      val columnWidth = (gridBounds(gridState).width - 2 * padding - axisWidth) / dayOffsets.size
      // Horizontal position within the day column, from 0 to 1.
      val fraction = (pointer(pointerState).x - gridBounds(gridState).left - padding - axisWidth) / columnWidth - column
      // An event is hit when the instant lies in its time span and fraction lies in its lane's
      // share, e.g. lane 1 of 2 covers 0.5 to 1; among several matches the last in start order
      // wins.
      val placement = layoutEvents(dayEvents).lastOrNull { (event, lane, lanes) ->
        instant >= event.start && instant < event.end &&
          fraction >= lane.toFloat() / lanes && fraction < (lane + 1f) / lanes
      }
      if (placement != null) {
        // In selection-only mode a press on an event is left to the event's own tap handler.
        if (selectionOnly) return false
        // Grid events need no bounds here, so Rect.Zero is stored and only the event's JSON is
        // carried on.
        setPendingDragHit(pendingDragHitState, DragHit(placement.e.raw, Rect.Zero, false))
      } else {
        // An empty slot starts a default-length selection at the clamped minute, in selection-only
        // mode too.
        val minute = selectionMinute(scroll, hourHeightPx, startHour, endHour, gridState, pointer(pointerState))
        setPendingSelection(pendingSelectionState, Selection(day, minute, minute + CalendarCoordinates.SELECTION_MINUTES))
      }
      return true
    }
  }
  return false
}

/**
 * Starts a drag from the press held in pendingDragHitState or pendingSelectionState. The press is
 * refused if the layout key no longer matches or the event repeats.
 */
private fun beginDrag(
  startDate: LocalDate,
  dayOffsets: List<Int>,
  startHour: Int,
  endHour: Int,
  timeScale: Int,
  hourHeightDp: Float,
  density: Density,
  selectionOnly: Boolean,
  keyState: MutableState<String>,
  pendingDragHitState: MutableState<DragHit?>,
  pendingSelectionState: MutableState<Selection?>,
  noticeState: State<(String) -> Unit>,
  dragHourHeightState: MutableState<Dp?>,
  drawerPxState: MutableFloatState,
  dragBottomState: MutableState<Dp>,
  pressActiveState: MutableState<Boolean>,
  dragStartedState: MutableState<Boolean>,
  activeDragHitState: MutableState<DragHit?>,
  committedSelectionState: MutableState<Selection?>,
  pointerState: MutableState<Offset>,
  padding: Float,
  axisWidth: Float,
  gridState: MutableState<Rect>,
  scroll: ScrollState,
  hourHeightPx: Float,
  grabHourOffsetState: MutableIntState,
  changeCallbackState: State<(Boolean) -> Unit>,
  draggingCallbackState: State<(Boolean) -> Unit>
) {
  // The layout must still be the one the long press was made on.
  val key = listOf(startDate, dayOffsets, startHour, endHour, timeScale, hourHeightDp.dp).joinToString("|")
  // The pending press is dropped and the user is asked to press again instead of dragging against
  // a changed grid.
  if (keyState.readKey() != key) {
    pendingDragHitState.writeDragHit(null)
    pendingSelectionState.writeSelection(null)
    noticeState.readNotice()("显示范围已更新，请重新长按")
    return
  }
  val hit = pendingDragHitState.readDragHit()
  if (hit != null && !hit.block && hit.item.optString("repeat") != "none") {
    noticeState.readNotice()("重复日程请在编辑页修改整个系列")
    pendingDragHitState.writeDragHit(null)
    return
  }
  // Freezes the hour height in use, so the viewport changes the drag causes do not rescale the
  // grid.
  dragHourHeightState.writeDp(hourHeightDp.dp)
  // Bottom room equals the drawer height about to collapse, plus 80 dp outside selection-only
  // mode.
  dragBottomState.writeDp(
    density.run { drawerPxState.readFloat().toDp() } + if (selectionOnly) 0.dp else 80.dp
  )
  pressActiveState.writeFlag(true)
  // Movement is counted from here on, so a drop range appears only after the first move.
  dragStartedState.writeFlag(false)
  activeDragHitState.writeDragHit(hit)
  // A selection press shows its default selection right away.
  committedSelectionState.writeSelection(pendingSelectionState.readSelection())
  // Hours between the event's start hour and the slot under the pointer.
  grabHourOffsetState.writeHour(
    if (hit == null || hit.block) 0
    else {
      // The pointer still holds the press position, since moves are ignored until held, so col is
      // the column prepare hit.
      val col = column(padding, axisWidth, dayOffsets, gridState, pointerState.readOffset())
      val start = Instant.parse(hit.item.getString("start")).atZone(SH)
        .withMinute(0).withSecond(0).toInstant()
      val target = at(
        startDate.plusDays(dayOffsets[col].toLong()),
        hour(scroll, hourHeightPx, startHour, gridState, pointerState.readOffset())
      )
      // The start is cut to its hour and toHours truncates, so the offset is always a whole number
      // of rows.
      Duration.between(start, target).toHours().toInt()
    }
  )
  // pulse(true) and dragging(true) are sent only when the drag was accepted.
  changeCallbackState.readBoolCallback()(true)
  draggingCallbackState.readBoolCallback()(true)
}

private fun finishDrag(
  pressActiveState: MutableState<Boolean>,
  activeDragHitState: MutableState<DragHit?>,
  committedSelectionState: MutableState<Selection?>,
  onSelectionState: State<(Selection) -> Unit>,
  snapshotState: State<JSONObject>,
  noticeState: State<(String) -> Unit>,
  rangeState: MutableState<Pair<Instant, Instant>?>,
  dragStartedState: MutableState<Boolean>,
  onBlockPlaceState: State<(String, Selection) -> Unit>,
  onEventMoveState: State<(JSONObject, Instant, Instant) -> Unit>,
  pendingDragHitState: MutableState<DragHit?>,
  pendingSelectionState: MutableState<Selection?>,
  dragHourHeightState: MutableState<Dp?>,
  draggingCallbackState: State<(Boolean) -> Unit>
) {
  // stopDrag runs in finally, so every exit, including an exception from a callback or from JSON
  // parsing, leaves the canvas idle.
  try {
    // A press that beginDrag refused never became held, so there is nothing to report.
    if (!pressActiveState.readFlag()) return
    val hit = activeDragHitState.readDragHit()
    // A selection drag reports the last shown selection, which is null if the pointer ended
    // outside its day.
    if (hit == null) {
      committedSelectionState.readSelection()?.let { onSelectionState.readSelectionCallback()(it) }
      return
    }
    // name selects the state array the dragged item came from.
    val name = if (hit.block) "blocks" else "events"
    // Looks up the same id in the latest state and compares its full JSON text with the copy taken
    // at press time.
    val snapshot = items(snapshotState.readJson(), name).firstOrNull {
      it.optString("id") == hit.item.optString("id")
    }
    // The item changed or disappeared while it was being dragged.
    if (snapshot?.toString() != hit.item.toString()) {
      noticeState.readNotice()("活动已更新或删除，本次拖动已取消，请重新操作")
      return
    }
    val range = rangeState.readRange()
    // Nothing is saved unless the drag moved and produced a range.
    if (dragStartedState.readFlag() && range != null) {
      // A block dropped at 13:00 with 2 estimated hours becomes a Selection from minute 780 to 900
      // on that date.
      if (hit.block) {
        val start = range.first.atZone(SH)
        val startMinutes = start.hour * 60 + start.minute
        onBlockPlaceState.readOnBlockPlace()(
          hit.item.getString("id"),
          Selection(start.toLocalDate(), startMinutes, startMinutes + hit.item.getInt("estimatedDurationHours") * 60)
        )
      } else if (range.first != Instant.parse(hit.item.getString("start"))) {
        // An event is moved only if its start changed; dropping it back where it was saves
        // nothing.
        onEventMoveState.readOnEventMove()(hit.item, range.first, range.second)
      }
    }
  } finally {
    stopDrag(
      activeDragHitState, pendingDragHitState, pendingSelectionState, committedSelectionState,
      rangeState, dragStartedState, pressActiveState, dragHourHeightState, draggingCallbackState
    )
  }
}

// Splits events into groups of overlapping ones and gives each event a column within its group.
private fun layoutEvents(events: List<Occurrence>): List<Placement> {
  val result = mutableListOf<Placement>()
  val group = mutableListOf<Occurrence>()
  // groupEnd is the latest end seen in the current group; the first event of each group resets it.
  var groupEnd = Instant.MIN
  fun flush() {
    val columnEnds = mutableListOf<Instant>()
    // Each event takes the first column whose last event ended by its start, or opens a new one: A
    // 9–11, B 10–12, C 11–13 give A column 0, B column 1, C column 0, and two columns for all
    // three.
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
    // Every event in a group gets the group's final column count, so they share the width evenly.
    assigned.forEach { (event, column) -> result += Placement(event, column, columnEnds.size) }
    group.clear()
  }
  // A start at or after groupEnd closes the group, so events that only touch end to start land in
  // separate groups with full width.
  events.sortedBy { it.start }.forEach { event ->
    if (group.isNotEmpty() && event.start >= groupEnd) flush()
    group += event
    groupEnd = if (group.size == 1) event.end else maxOf(groupEnd, event.end)
  }
  if (group.isNotEmpty()) flush()
  // Output follows start order, so prepare's lastOrNull picks the latest-starting match.
  return result
}

/**
 * Press → prepare(offset), and a false answer leaves the gesture alone; long press → begin(); each
 * move → move(offset); release → finish(); a tap, a scroll or a cancel → stop(). The callbacks are
 * read through state, so recomposing the canvas never restarts a gesture under way.
 */
private fun Modifier.calendarGestures(
  prepare: (Offset) -> Boolean,
  begin: () -> Unit,
  move: (Offset) -> Unit,
  finish: () -> Unit,
  stop: () -> Unit,
): Modifier = composed {
  val latestPrepare = rememberUpdatedState(prepare)
  val latestBegin = rememberUpdatedState(begin)
  val latestMove = rememberUpdatedState(move)
  val latestFinish = rememberUpdatedState(finish)
  val latestStop = rememberUpdatedState(stop)
  pointerInput(Unit) {
    awaitEachGesture {
      // requireUnconsumed = false lets a press on an event surface or a drawer block, which may
      // consume the down first, still start a gesture.
      val down = awaitFirstDown(requireUnconsumed = false)
      if (!latestPrepare.value(down.position)) return@awaitEachGesture
      try {
        // Returns true early when the pointer lifts, is consumed, for example by the grid's
        // scroll, or moves past touch slop; a timeout returns null, which counts as the long
        // press.
        val early = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
          while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
            if (change == null || !change.pressed || change.isConsumed ||
              (change.position - down.position).getDistance() > viewConfiguration.touchSlop
            ) return@withTimeoutOrNull true
          }
        }
        if (early != null) {
          latestStop.value()
          return@awaitEachGesture
        }
        latestBegin.value()
        while (true) {
          val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
          // The pointer vanished from the event, so the drag is cancelled rather than finished.
          if (change == null) {
            latestStop.value()
            break
          }
          // Every change is consumed once the long press begins, so scroll and click handlers
          // inside the Box do not react.
          change.consume()
          if (!change.pressed) {
            latestFinish.value()
            break
          }
          // Positions are local to the modified Box; the canvas adds rootRect's topLeft.
          latestMove.value(change.position)
        }
      } catch (cancelled: CancellationException) {
        // A cancelled coroutine, for example when the modifier leaves composition, still resets
        // state before the cancellation propagates.
        latestStop.value()
        throw cancelled
      }
    }
  }
}

/**
 * Extension-form accessors used by beginDrag and finishDrag; they touch the same state objects as
 * the function forms above.
 */
private fun <T : Dp?> MutableState<T>.writeDp(value: T) { this.value = value }

private fun MutableState<Rect>.writeRect(value: Rect) { this.value = value }

private fun MutableState<Selection?>.writeSelection(value: Selection?) { this.value = value }

private fun MutableState<DragHit?>.writeDragHit(value: DragHit?) { this.value = value }

private fun MutableState<Pair<Instant, Instant>?>.writeRange(value: Pair<Instant, Instant>?) { this.value = value }

private fun MutableIntState.writeHour(value: Int) { intValue = value }

private fun State<List<Occurrence>>.readOccurrences() = value

private fun State<(String, Selection) -> Unit>.readOnBlockPlace() =
  value

private fun State<(JSONObject, Instant, Instant) -> Unit>.readOnEventMove() =
  value

private fun State<(Boolean) -> Unit>.readBoolCallback() =
  value

private fun State<(String) -> Unit>.readNotice() =
  value

private fun State<(Selection) -> Unit>.readSelectionCallback() =
  value

private fun MutableFloatState.writeFloat(value: Float) { floatValue = value }

private fun MutableState<String>.writeKey(value: String) { this.value = value }

private fun State<JSONObject>.readJson() = value

private fun MutableState<String>.readKey() = value

private fun MutableState<DragHit?>.readDragHit() = value

private fun MutableState<Selection?>.readSelection() = value

private fun MutableState<Offset>.readOffset() = value

private fun MutableState<Pair<Instant, Instant>?>.readRange() = value

private fun MutableFloatState.readFloat() = floatValue

private fun MutableState<Boolean>.readFlag() = value

private fun MutableState<Boolean>.writeFlag(value: Boolean) { this.value = value }
