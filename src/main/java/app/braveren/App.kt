/*
 * Builds the app's one Compose screen. While no token is held it shows a sign-in form. Otherwise
 * it shows a three-tab scaffold (calendar, incoming requests, share links), plus a bottom-sheet
 * editor and two confirmation dialogs. All screen state lives in holders remembered in App and
 * passed down, so a write anywhere recomposes whatever reads it. Every server write goes through
 * mutate. mutate may first park the send behind an out-of-range confirmation, and it runs the send
 * with task, which handles busy, error and signing out on 401.
 */
package app.braveren

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared palette: ink is the text color that SmallNote draws at 60% alpha, and mint also serves as
 * the theme's secondary container.
 */
val ink = Color(0xFF1F2A1F)
val green = Color(0xFF9BD67E)
val mint = Color(0xFFE3F4DA)
/**
 * Weekday labels indexed 0 to 6 starting from Monday; the settings chips and outsideDisplayWarning
 * index into this list, so its order must match dayOfWeek minus one.
 */
val daysText = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

/**
 * Secondary text used for notes, request statuses and hints.
 */
@Composable
fun SmallNote(text: String) {
    Text(text, fontSize = 12.sp, color = ink.copy(alpha = 0.6f))
}

/**
 * Each accessor below only reads or assigns the value of the holder it is given.
 */
internal fun readPhone(state: MutableState<String>): String = state.value

internal fun writePhone(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readCode(state: MutableState<String>): String = state.value

internal fun writeCode(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readBase(state: MutableState<String>): String = state.value

internal fun readInviteCode(state: MutableState<String>): String = state.value

internal fun writeInviteCode(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeLogged(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readDevCode(state: MutableState<String>): String = state.value

internal fun writeDevCode(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setEditor(state: MutableState<Editor?>, value: Editor?) {
    state.value = value
}

internal fun setForce(state: MutableState<(() -> Unit)?>, value: (() -> Unit)?) {
    state.value = value
}

internal fun setPage(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setOutsideConfirm(state: MutableState<Pair<String, () -> Unit>?>, value: Pair<String, () -> Unit>?) {
    state.value = value
}

internal fun setHaptic(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Falls back to blankState() while the repository has not yet produced a state, so callers can
 * always read a JSONObject.
 */
internal fun scheduleState(state: State<JSONObject?>): JSONObject = state.value ?: blankState()

internal fun editorReminder(state: MutableState<String>): String = state.value

internal fun editorTitle(state: MutableState<String>): String = state.value

internal fun editorRepeat(state: MutableState<String>): String = state.value

internal fun editorUntil(state: MutableState<String>): String = state.value

/**
 * The editor's local "yyyy-MM-dd HH:mm" start and end as UTC instants.
 */
internal fun editorRangeBody(start: MutableState<String>, end: MutableState<String>): JSONObject =
    json("start" to iso(start.value), "end" to iso(end.value))

/**
 * Runs block in scope with busy set. The error is cleared first and then set from any failure's
 * message; nothing is rethrown. A 401 signs out, and a session change (cancellation) is no error.
 */
internal fun task(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    repo: Repository,
    logged: MutableState<Boolean>,
    block: suspend () -> Unit,
) {
    // The coroutine belongs to the given scope; in App that comes from rememberCoroutineScope, so
    // leaving the composition cancels it and lands in the silent CancellationException branch.
    scope.launch {
        // The error is cleared before the block runs, so a message from an earlier failure never
        // outlives a new attempt.
        busy.value = true
        error.value = null
        try {
            block()
        } catch (_: CancellationException) {
        } catch (failure: Exception) {
            error.value = failure.message
            // Only status 401 signs out: repo.logout runs first, then logged turns false, which
            // makes App compose the login form again.
            if (failure is ApiException && failure.status == 401) {
                repo.logout()
                writeLogged(logged, false)
            }
        } finally {
            // Done in finally, so busy is reset after success, failure and cancellation alike;
            // buttons gated on !busy would otherwise stay disabled.
            busy.value = false
        }
    }
}

/**
 * Loads fresh state through repo.refresh and only afterwards calls ReminderScheduler.schedule; if
 * refresh throws, scheduling is skipped and the failure reaches task's handler.
 */
internal suspend fun refresh(repo: Repository, context: Context) {
    repo.refresh()
    ReminderScheduler.schedule(context)
}

/**
 * Sends one change. A start/end outside the saved display range (while the whole day is not
 * expanded) waits for the user's confirmation first; a 409 with conflicts offers the same send with
 * force.
 */
internal fun mutate(
    state: State<JSONObject?>,
    outsideConfirm: MutableState<Pair<String, () -> Unit>?>,
    repo: Repository,
    context: Context,
    logged: MutableState<Boolean>,
    editor: MutableState<Editor?>,
    message: MutableState<String?>,
    expanded: MutableState<Boolean>,
    force: MutableState<(() -> Unit)?>,
    proposing: MutableState<Boolean>,
    viewEventId: MutableState<String?>,
    view: View,
    haptic: MutableState<Boolean>,
    conflictNames: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    path: String,
    method: String,
    body: JSONObject,
) {
    // send is built but not run yet. It is either called at once below, or stored with the warning
    // so the confirmation dialog can call it.
    val send = {
        task(scope, busy, error, repo, logged) {
            try {
                // Success path: the sheet closes, proposing and any pending conflict retry are
                // cleared, and the confirmation message is set.
                val reply = repo.mutateAndRefresh(path, method, body)
                setEditor(editor, null)
                proposing.value = false
                setForce(force, null)
                conflictNames.value = null
                // optString gives an empty string for a missing id, and takeIf drops blank ids, so
                // replies without an id leave viewEventId as it was.
                reply.optString("id").takeIf { it.isNotBlank() }?.let { viewEventId.value = it }
                if (haptic.value) view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                writeMessage(message, "已保存")
                ReminderScheduler.schedule(context)
            } catch (failure: ApiException) {
                val conflicts = failure.detail?.optJSONArray("conflicts")
                // Anything other than a 409 carrying a conflicts array is rethrown, so task shows
                // its message and handles a 401.
                if (failure.status != 409 || conflicts == null) throw failure
                // Example: conflicts [{title: A}, {title: B}] becomes the text A、B shown in the
                // conflict dialog.
                conflictNames.value = conflicts.objects().joinToString("、") { it.optString("title") }
                // The retry calls mutate again with a copy of body plus force true. Copying
                // through toString leaves the original body untouched. The forced resend also
                // passes the outside-range check again.
                setForce(force) {
                    mutate(
                        state, outsideConfirm, repo, context, logged, editor, message, expanded, force, proposing,
                        viewEventId, view, haptic, conflictNames, scope, busy, error, path, method,
                        JSONObject(body.toString()).put("force", true)
                    )
                }
            }
        }
    }
    // The range check applies only to bodies with both start and end, and only while the calendar
    // is not expanded to the whole day; an accept with an empty body, for example, always sends at
    // once.
    val warning = if (body.has("start") && body.has("end") && !expanded.value) outsideDisplayWarning(
        scheduleState(state).getJSONObject("preferences"),
        Instant.parse(body.getString("start")),
        Instant.parse(body.getString("end"))
    ) else null
    // With a warning, the pair of text and send opens the dialog in App; without one, the send
    // starts now.
    if (warning != null) setOutsideConfirm(outsideConfirm, warning to send) else send()
}

@Composable
fun App() {
    val context = LocalContext.current
    val view = LocalView.current
    // The repository is created once and kept across recompositions; its states flow is collected
    // into state just below.
    val repo = remember { Repository(context) }
    val scope = rememberCoroutineScope()
    val state = repo.states.collectAsState()
    // Signed in means a non-blank stored token; turning this false, as task does on 401, brings
    // back the login form.
    val logged = remember { mutableStateOf(repo.getToken().isNotBlank()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val base = remember { mutableStateOf(repo.getBase()) }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val inviteCode = remember { mutableStateOf("") }
    val devCode = remember { mutableStateOf("") }
    // page indexes the tabs in order: 0 calendar, 1 requests, 2 shares.
    val page = remember { mutableIntStateOf(0) }
    val editor = remember { mutableStateOf<Editor?>(null) }
    // Holds a warning text and the send it guards; a non-null value shows the out-of-range dialog.
    val outsideConfirm = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // Holds the forced resend after a 409; a non-null value shows the conflict dialog.
    val force = remember { mutableStateOf<(() -> Unit)?>(null) }
    val conflictNames = remember { mutableStateOf<String?>(null) }
    val expanded = remember { mutableStateOf(false) }
    val proposing = remember { mutableStateOf(false) }
    // Id of the event the calendar should bring into focus. It is set after a save that returns an
    // id, and by a scheduled request's button.
    val viewEventId = remember { mutableStateOf<String?>(null) }
    // Read once from repo.getPrefs, defaulting to true; HapticToggle receives repo and this holder
    // for later changes.
    val haptic = remember { mutableStateOf(repo.getPrefs().getBoolean("haptic", true)) }
    // week, focus and dayMode decide the shown range: in day mode, the day index given to
    // calendarDisplay is the number of days from week to focus.
    val week = remember { mutableStateOf(monday()) }
    val focus = remember { mutableStateOf(today()) }
    val dayMode = remember { mutableStateOf(false) }
    // Time scale handed to both the toolbar and the canvas, starting at 1.
    val scale = remember { mutableIntStateOf(1) }
    // Set by the canvas through onDragging; the toolbar receives its negation.
    val dragging = remember { mutableStateOf(false) }
    val drawer = remember { mutableStateOf(false) }
    // Id of the request opened for review on tab 1; null shows the request list.
    val reviewId = remember { mutableStateOf<String?>(null) }
    // One scroll state shared by both uses of the calendar.
    val scroll = rememberScrollState()
    // onSave is what every editor, calendar gesture and review button calls with path, method and
    // body; it is built from the same holders that mutate takes.
    val onSave = MutateCallback(
        state, outsideConfirm, repo, context, logged, editor, message, expanded, force, proposing,
        viewEventId, view, haptic, conflictNames, scope, busy, error
    )
    // The callback ignores whether permission was granted and reschedules reminders either way.
    val notifyPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        ReminderScheduler.schedule(context)
    }
    // Runs once when App first composes: with a stored token it loads state at start, otherwise
    // nothing is fetched until a login action runs.
    LaunchedEffect(Unit) {
        if (logged.value) task(scope, busy, error, repo, logged) { refresh(repo, context) }
    }
    // Called with Editor("settings") from both the calendar toolbar and the list headers.
    val openSettings = EditorUpdate(editor)

    MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF3F8A3A), secondaryContainer = mint)) {
        // Login form: send a code and verify it, or sign in with an invite code; every button is
        // disabled while busy.
        if (!logged.value) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("登录", fontSize = 26.sp, fontWeight = FontWeight.Bold)
                // The service address is edited here and handed to the login actions; this field
                // alone does not save it.
                OutlinedTextField(readBase(base), { base.value = it }, Modifier.fillMaxWidth(), label = { Text("服务地址") })
                OutlinedTextField(readPhone(phone), PhoneUpdate(phone), Modifier.fillMaxWidth(), label = { Text("手机号") })
                OutlinedButton(
                    SendCodeAction(repo, base, phone, devCode, message, scope, busy, error, logged),
                    enabled = !busy.value
                ) { Text("发送验证码") }
                // The development code appears only after the send-code action has filled devCode.
                if (readDevCode(devCode).isNotBlank()) SmallNote("开发验证码：${readDevCode(devCode)}")
                OutlinedTextField(readCode(code), CodeUpdate(code), Modifier.fillMaxWidth(), label = { Text("验证码") })
                Button(VerifyAction(repo, base, phone, code, context, logged, scope, busy, error), enabled = !busy.value) {
                    Text("登录")
                }
                OutlinedTextField(
                    readInviteCode(inviteCode), { writeInviteCode(inviteCode, it) }, Modifier.fillMaxWidth(),
                    label = { Text("邀请码") }
                )
                // Invite login runs inside task, so its failures show in Notes like the other
                // actions.
                OutlinedButton(
                    { task(scope, busy, error, repo, logged, InviteLogin(repo, base, inviteCode, logged, context)) },
                    enabled = !busy.value
                ) { Text("用邀请码登录") }
                Notes(message, error)
            }
            // Returning here leaves the scaffold, the sheet and both dialogs uncomposed while
            // signed out.
            return@MaterialTheme
        }
        Scaffold(bottomBar = {
            NavigationBar {
                // Keyed on the state, so each new state composes the labels afresh (a label read only
                // inside TabLabel was seen to miss a state that arrived just after the first frame).
                listOf("日历", "申请", "分享").forEachIndexed { index, label ->
                    NavigationBarItem(
                        page.intValue == index, PageTabSelect(index, page),
                        icon = { TabIcon(index, label)() }, label = { key(scheduleState(state)) { TabLabel(label, index, state)() } }
                    )
                }
            }
        }) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                // Status lines on every tab: the last message, then the last error.
                Notes(message, error)
                val root = scheduleState(state)
                // Only a request that is not yet scheduled can be reviewed. Once a save marks it
                // scheduled, review becomes null and tab 1 falls back to the list, even though
                // reviewId stays set.
                val review = items(root, "requests").firstOrNull {
                    it.optString("id") == reviewId.value && it.optString("status") != "scheduled"
                }
                // One set of calendar handlers for the calendar tab and the request review.
                val calendar: @Composable ColumnScope.(JSONObject?) -> Unit = { preview ->
                    val reviewWeek = preview?.let { monday(Instant.parse(it.getString("start")).atZone(SH).toLocalDate()) }
                    val shownWeek = reviewWeek ?: week.value
                    val range = calendarDisplay(
                        root, shownWeek,
                        if (dayMode.value && preview == null) ChronoUnit.DAYS.between(shownWeek, focus.value).toInt() else null
                    )
                    val whole = expanded.value || preview != null
                    CalendarCanvas(
                        root, shownWeek, if (preview != null) (0..6).toList() else range.days(),
                        if (whole) 0 else range.startHour(), if (whole) 24 else range.endHour(), Modifier.weight(1f),
                        onExpand = { expanded.value = true },
                        onSelect = { selection ->
                            if (preview != null && proposing.value) onSave(
                                "/requests/${preview.getString("id")}/propose", "POST",
                                json("start" to selection.startInstant.toString(), "end" to selection.endInstant.toString())
                            ) else setEditor(
                                editor,
                                Editor("event", json("start" to selection.startInstant.toString(), "end" to selection.endInstant.toString()))
                            )
                        },
                        onDetail = { setEditor(editor, Editor("event", it)) },
                        onPlace = { id, selection ->
                            onSave(
                                "/blocks/$id/place", "POST",
                                json("start" to selection.startInstant.toString(), "end" to selection.endInstant.toString())
                            )
                        },
                        pulse = {
                            if (haptic.value) view.performHapticFeedback(
                                if (it) HapticFeedbackConstants.LONG_PRESS else HapticFeedbackConstants.CLOCK_TICK
                            )
                        },
                        drawer = drawer.value, onDrawer = { drawer.value = !drawer.value },
                        onBlock = { setEditor(editor, Editor("block", it)) },
                        onNewBlock = { setEditor(editor, Editor("block")) },
                        timeScale = scale.intValue, onDragging = { dragging.value = it },
                        onMove = { event, start, end ->
                            onSave(
                                "/events/${event.getString("id")}", "PUT",
                                JSONObject(event.toString()).put("start", start.toString()).put("end", end.toString())
                            )
                        },
                        onNotice = { writeMessage(message, it) },
                        onDate = { focus.value = it; dayMode.value = true },
                        preview = preview, reviewMode = preview != null, scroll = scroll,
                        focusEventId = viewEventId.value
                    )
                }
                when {
                    page.intValue == 0 -> {
                        // onNew opens an event editor at the next whole hour, lasting one hour.
                        // For example, at 14:20 UTC, truncating gives 14:00 and adding 3600 s
                        // gives a start of 15:00 and an end of 16:00. Choosing today or a week
                        // leaves day mode.
                        CalendarToolbar(
                            week.value, focus.value, dayMode.value, scale.intValue, !dragging.value, expanded.value,
                            onNew = {
                                val start = Instant.now().truncatedTo(ChronoUnit.HOURS).plusSeconds(3600)
                                setEditor(editor, Editor("event", json("start" to start.toString(), "end" to start.plusSeconds(3600).toString())))
                            },
                            onToday = { week.value = monday(); dayMode.value = false },
                            onSettings = { openSettings(Editor("settings")) },
                            onScale = { scale.intValue = it },
                            onWeek = { dayMode.value = false },
                            onPickWeek = { week.value = it; dayMode.value = false },
                            onExpand = { expanded.value = !expanded.value }
                        )
                        // Without a preview, the calendar uses the toolbar's week, the saved range
                        // and day mode, and a drag-selection opens a new event editor.
                        calendar(null)
                    }
                    // Review of one request. The calendar jumps to the week of the request's start
                    // in zone SH and shows all seven days over 0 to 24 hours. While proposing, a
                    // drag-selection posts a proposal instead of opening an editor.
                    page.intValue == 1 && review != null -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Back clears both the review and proposing, so the next review starts
                            // outside proposing mode.
                            IconButton({ reviewId.value = null; proposing.value = false }, content = BackIconLambda)
                            Text(review.optString("title"), fontWeight = FontWeight.Bold)
                        }
                        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Accept sends an empty body, which skips mutate's range check.
                            Button({ onSave("/requests/${review.getString("id")}/accept", "POST", JSONObject()) }, content = AgreeTimeLambda)
                            OutlinedButton({ proposing.value = true }) { Text("提议新时间") }
                        }
                        // Shown only while proposing, the state that changes what a calendar
                        // selection does.
                        if (proposing.value) SmallNote("在日历上长按并拖选新的时间")
                        calendar(review)
                    }
                    else -> Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(if (page.intValue == 1) "申请" else "分享", Modifier.weight(1f), fontSize = 23.sp, fontWeight = FontWeight.Bold)
                            IconButton({ openSettings(Editor("settings")) }, content = MoreIconLambda)
                        }
                        if (page.intValue == 1) {
                            // Requests are listed in reverse of their order in the state.
                            val requests = items(root, "requests").reversed()
                            if (requests.isEmpty()) Column(
                                Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally,
                                content = EmptyRequestLambda
                            )
                            requests.forEach { request ->
                                OutlinedCard(Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(12.dp)) {
                                        Text(request.optString("title"), fontWeight = FontWeight.Bold)
                                        Text("${request.optString("name")} · " + CalendarTimeLabel.range(
                                            Instant.parse(request.getString("start")), Instant.parse(request.getString("end"))
                                        ))
                                        val status = request.optString("status")
                                        // Unknown statuses fall through to the raw status text.
                                        SmallNote(mapOf("pending" to "待处理", "suggested" to "已建议新时间", "rescheduling" to "改期待确认", "scheduled" to "已安排")[status] ?: status)
                                        // For a scheduled request, the button finds the event by
                                        // eventId and moves the calendar to that event's week. If
                                        // the event is missing, it uses the request's own start.
                                        // It then focuses the event and switches to tab 0. Any
                                        // other status opens the review by id with proposing off.
                                        if (status == "scheduled") TextButton({
                                            val event = items(root, "events").firstOrNull { it.optString("id") == request.optString("eventId") }
                                            week.value = monday(Instant.parse((event ?: request).getString("start")).atZone(SH).toLocalDate())
                                            dayMode.value = false
                                            viewEventId.value = request.optString("eventId")
                                            setPage(page, 0)
                                        }, content = ScheduledLambda) else Button({ reviewId.value = request.getString("id"); proposing.value = false }, content = DetailsLambda)
                                    }
                                }
                            }
                        } else {
                            items(root, "shares").forEach { link ->
                                OutlinedCard(Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(12.dp)) {
                                        Text(link.optString("title"), fontWeight = FontWeight.Bold)
                                        // The shown link is the repository's base, then /share/,
                                        // then the token.
                                        SmallNote(repo.getBase() + "/share/" + link.optString("token"))
                                        Row {
                                            Button(ShareLinkIntent(context, repo, link)) { Text("分享") }
                                            TextButton(ShareLinkEditorAction(link, editor), content = ManageLambda)
                                        }
                                    }
                                }
                            }
                            // Opens the share editor with no id, so its save creates a new link.
                            Button(ShareEditorAction(editor)) { Text("新建分享链接") }
                        }
                    }
                }
            }
        }
        // The sheet's content follows the editor kind: any kind other than event, block or share,
        // such as settings, shows the settings editor. Dismissing the sheet runs ClearEditor on
        // the holder.
        editor.value?.let { open ->
            ModalBottomSheet(ClearEditor(editor)) {
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    when (open.kind) {
                        "event" -> EventEditor(open.data, onSave)
                        "block" -> BlockEditor(open.data, onSave)
                        "share" -> ShareEditor(open.data, onSave)
                        else -> SettingsEditor(scheduleState(state).getJSONObject("preferences"), onSave, repo, haptic) {
                            // Extra actions composed at the end of the settings sheet, below the
                            // preference fields.
                            OutlinedButton(NotificationSettingsAction(notifyPermission, context)) { Text("通知权限") }
                            OutlinedButton(ExactAlarmSettingsAction(context)) { Text("精确闹钟设置") }
                            TextButton({
                                // Opens the external page in whatever app handles ACTION_VIEW.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/")))
                            }, content = BeianLambda)
                            Button(LogoutAction(repo, logged, editor, scope, busy, error)) { Text("退出登录") }
                        }
                    }
                }
            }
        }
        // Both buttons dismiss through the holder; only confirm also calls the parked send.
        outsideConfirm.value?.let { (warning, send) ->
            AlertDialog(
                DismissConfirm(outsideConfirm), { TextButton(ConfirmAction(send, outsideConfirm)) { Text("继续保存") } },
                dismissButton = { TextButton(DismissConfirm(outsideConfirm)) { Text("取消") } }, text = { Text(warning) }
            )
        }
        // Shows the joined conflict titles; confirming runs the stored retry, and cancelling
        // clears force.
        force.value?.let { retry ->
            AlertDialog(
                ClearForce(force), { TextButton(ActionWrapper(retry)) { Text("仍然保存") } },
                dismissButton = { TextButton(ClearForce(force)) { Text("取消") } },
                title = { Text("时间冲突") }, text = { Text("与这些日程冲突：${conflictNames.value}") }
            )
        }
    }
}

/**
 * Message first, then the error in red; each appears only when non-null.
 */
@Composable
private fun Notes(message: MutableState<String?>, error: MutableState<String?>) {
    message.value?.let { SmallNote(it) }
    error.value?.let { Text(it, color = Color(0xFFB3261E), fontSize = 13.sp) }
}

/**
 * Single-choice chip row over value/label pairs: a chip is selected when its value equals
 * selected, and tapping it writes that value.
 */
@Composable
private fun Choices(options: List<Pair<String, String>>, selected: MutableState<String>) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected.value == value, { selected.value = value }, { Text(label) })
        }
    }
}

/**
 * The fields are keyed on data, so opening the sheet with a different object resets them. Start
 * and end are kept as local text until EditorSave receives them.
 */
@Composable
private fun EventEditor(data: JSONObject, onSave: (String, String, JSONObject) -> Unit) {
    val title = remember(data) { mutableStateOf(data.optString("title")) }
    val start = remember(data) { mutableStateOf(local(data.getString("start"))) }
    val end = remember(data) { mutableStateOf(local(data.getString("end"))) }
    val repeat = remember(data) { mutableStateOf(data.optString("repeat", "none")) }
    // A JSON null repeatUntil comes back from optString as the text null, which becomes an empty
    // field.
    val until = remember(data) { mutableStateOf(data.optString("repeatUntil").takeUnless { it == "null" }.orEmpty()) }
    // A missing or null reminderMinutes becomes -1, the no-reminder chip; any number becomes the
    // chip with that value.
    val reminder = remember(data) {
        mutableStateOf(if (data.has("reminderMinutes") && !data.isNull("reminderMinutes")) data.getInt("reminderMinutes").toString() else "-1")
    }
    Text(if (data.has("id")) "编辑日程" else "新日程", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    OutlinedTextField(editorTitle(title), { title.value = it }, Modifier.fillMaxWidth(), label = { Text("标题") })
    DateTimeChoices("开始", start.value) { start.value = it }
    DateTimeChoices("结束", end.value) { end.value = it }
    Choices(listOf("none" to "不重复", "daily" to "每天", "weekly" to "每周"), repeat)
    // The end date shows only for repeating events. An empty or unparsable until falls back to the
    // start's date, the first 10 characters of its yyyy-MM-dd HH:mm text.
    if (editorRepeat(repeat) != "none") {
        DateChoice("重复至", runCatching { LocalDate.parse(editorUntil(until)) }.getOrDefault(LocalDate.parse(start.value.take(10)))) {
            until.value = it.toString()
        }
    }
    Choices(listOf("-1" to "不提醒", "0" to "准时", "5" to "5分钟前", "15" to "15分钟前", "30" to "30分钟前", "60" to "1小时前"), reminder)
    // EditorSave receives the id (empty for a new event) and all the field holders.
    Button(EditorSave(onSave, data.optString("id"), reminder, start, end, title, repeat, until)) { Text("保存") }
}

/**
 * Same keyed-field pattern as EventEditor; missing values default to 1 hour, an expiry seven days
 * from today and interval 0.
 */
@Composable
private fun BlockEditor(data: JSONObject, onSave: (String, String, JSONObject) -> Unit) {
    val title = remember(data) { mutableStateOf(data.optString("title")) }
    val hours = remember(data) { mutableStateOf(data.optInt("estimatedDurationHours", 1).toString()) }
    val expires = remember(data) { mutableStateOf(data.optString("expiresOn").ifBlank { today().plusDays(7).toString() }) }
    val interval = remember(data) { mutableStateOf(data.optInt("reminderIntervalHours", 0).toString()) }
    Text(if (data.has("id")) "编辑积木" else "新积木", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("标题") })
    // Only digits are kept, so the text can be empty but never negative.
    OutlinedTextField(hours.value, { hours.value = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("预计小时") })
    DateChoice("到期", LocalDate.parse(expires.value)) { expires.value = it.toString() }
    Choices(listOf("0" to "不提醒", "1" to "每1小时", "2" to "每2小时", "4" to "每4小时", "8" to "每8小时", "24" to "每天"), interval)
    // Without an id it POSTs to /blocks, otherwise it PUTs to that block. Hours that are empty, 0
    // or too large for an Int are sent as 1; for example '' and '0' both become 1, while '3' stays
    // 3.
    Button({
        val id = data.optString("id")
        onSave(
            if (id.isBlank()) "/blocks" else "/blocks/$id", if (id.isBlank()) "POST" else "PUT",
            json(
                "title" to title.value, "estimatedDurationHours" to (hours.value.toIntOrNull() ?: 1).coerceAtLeast(1),
                "expiresOn" to expires.value, "reminderIntervalHours" to interval.value.toInt()
            )
        )
    }) { Text("保存") }
}

/**
 * POSTs without an id and PUTs with one; only the title is sent.
 */
@Composable
private fun ShareEditor(data: JSONObject, onSave: (String, String, JSONObject) -> Unit) {
    val title = remember(data) { mutableStateOf(data.optString("title")) }
    Text(if (data.has("id")) "管理分享链接" else "新分享链接", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("标题") })
    Button({
        val id = data.optString("id")
        onSave(if (id.isBlank()) "/shares" else "/shares/$id", if (id.isBlank()) "POST" else "PUT", json("title" to title.value))
    }) { Text("保存") }
}

/**
 * Fields are seeded once from the preferences passed in and are not keyed on them; day indexes 0
 * to 6 follow daysText.
 */
@Composable
private fun SettingsEditor(
    preferences: JSONObject,
    onSave: (String, String, JSONObject) -> Unit,
    repo: Repository,
    haptic: MutableState<Boolean>,
    actions: @Composable () -> Unit,
) {
    val days = remember { mutableStateOf(preferenceDays(preferences).toSet()) }
    val startHour = remember { mutableStateOf(preferences.getInt("startHour").toString()) }
    val endHour = remember { mutableStateOf(preferences.getInt("endHour").toString()) }
    Text("显示与提醒设置", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        daysText.forEachIndexed { index, label ->
            FilterChip(index in days.value, {
                // Tapping a chip adds its day index to the set or removes it.
                days.value = if (index in days.value) days.value - index else days.value + index
            }, { Text(label) })
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(startHour.value, { startHour.value = it.filter(Char::isDigit) }, Modifier.weight(1f), label = { Text("开始小时") })
        OutlinedTextField(endHour.value, { endHour.value = it.filter(Char::isDigit) }, Modifier.weight(1f), label = { Text("结束小时") })
    }
    // Days go out as a sorted array, and blank hours are sent as -1 rather than left out.
    Button({
        onSave(
            "/preferences", "PUT",
            json(
                "days" to JSONArray(days.value.sorted()), "startHour" to (startHour.value.toIntOrNull() ?: -1),
                "endHour" to (endHour.value.toIntOrNull() ?: -1)
            )
        )
    }) { Text("保存显示范围") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("触感反馈", Modifier.weight(1f))
        // HapticToggle receives repo and the holder that App reads before each haptic pulse.
        Switch(haptic.value, HapticToggle(repo, haptic))
    }
    actions()
}
