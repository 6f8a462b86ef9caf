/*
 * Drives the calendar screen end to end. Each test seeds events or preferences through repo,
 * launches the activity with compose.start(), acts on the UI by label or by screen position, and
 * then checks what repo.events() holds. Positions are measured with spot() on the hour labels and
 * day headers, so the grid geometry is read from the screen rather than assumed. hold() and
 * release() bracket a press, so the state in the middle of a drag can be checked. In every test
 * the seeding happens before start().
 */
package app.braveren

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.braveren.Stand.event
import app.braveren.Stand.events
import app.braveren.Stand.hold
import app.braveren.Stand.preferences
import app.braveren.Stand.release
import app.braveren.Stand.send
import app.braveren.Stand.spot
import app.braveren.Stand.start
import app.braveren.Stand.waitLabel
import app.braveren.Stand.waitText
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CalendarTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo = Stand.account()

    /**
     * Matching on text together with a click action skips plain labels that carry the same text;
     * onNode fails if more than one node still matches.
     */
    private fun press(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    /**
     * Shared by the create and edit tests: performTextReplacement overwrites whatever title is
     * already in the field before saving.
     */
    private fun saveNewEvent(title: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("标题")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("标题")).performTextReplacement(title)
        press("保存")
    }

    /**
     * Polls the stored events instead of the UI, so the wait ends only once the saved data itself
     * is visible.
     */
    private fun waitEvents(count: Int) = compose.waitUntil(10_000) { repo.events().size == count }

    /**
     * The start time the editor is expected to propose after '+': the current instant truncated to
     * the hour, plus one hour. For example, 14:37 gives 15:00. It is recomputed on every read.
     */
    private val nextHour get() = Instant.now().truncatedTo(ChronoUnit.HOURS).plusSeconds(3600)

    @Test fun weekShowsRepeatsAndDayModeShowsOneDay() {
        // A daily series that starts at Monday 09–10 and runs until two days later, inclusive, so
        // the week view shows it exactly three times (Monday, Tuesday and Wednesday).
        repo.event("晨跑", 0, 9, 10, "daily", monday().plusDays(2).toString())
        repo.event("周会", 3, 14, 15)
        compose.start()
        compose.waitLabel("周会")
        assertEquals(3, compose.waitLabel("晨跑").fetchSemanticsNodes().size)
        // Tapping a day header switches to day mode, and '←' exists only there. Thursday's meeting
        // must vanish, while Tuesday's single run of the series stays.
        press("周二")
        compose.waitText("←")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("周会")).fetchSemanticsNodes().isEmpty() }
        assertEquals(1, compose.waitLabel("晨跑").fetchSemanticsNodes().size)
        press("←")
        compose.waitLabel("周会")
    }

    @Test fun plusOpensTheEditorAndSavesTheEvent() {
        repo.preferences((0..6).toList(), 0, 24)
        compose.start()
        compose.waitText("积木盒", substring = true)
        press("+")
        saveNewEvent("读书")
        waitEvents(1)
        assertEquals(nextHour.toString(), repo.events().single().getString("start"))
    }

    @Test fun selectionOverEmptySlotsOpensTheEditorWithItsTimes() {
        compose.start()
        val column = compose.spot("周三").center.x
        val ten = compose.spot("10:00").top
        val hour = compose.spot("11:00").top - ten
        // The press starts a quarter hour below the 10:00 line and moves down half an hour. The
        // saved range must still snap to the whole slot from 10:00 to 11:00 on Wednesday.
        compose.hold(Offset(column, ten + hour * 0.25f), 1, Offset(0f, hour / 2))
        compose.release()
        saveNewEvent("写作")
        waitEvents(1)
        val saved = repo.events().single()
        assertEquals(at(monday().plusDays(2), 10).toString(), saved.getString("start"))
        assertEquals(at(monday().plusDays(2), 11).toString(), saved.getString("end"))
    }

    @Test fun tapOnAnEventEditsIt() {
        val id = repo.event("看牙", 1, 10, 11)
        compose.start()
        compose.waitLabel("看牙").onFirst().performClick()
        compose.waitText("编辑日程")
        saveNewEvent("看牙医")
        compose.waitUntil(10_000) { repo.events().single().getString("title") == "看牙医" }
        assertEquals(id, repo.events().single().getString("id"))
    }

    /**
     * The first press is cancelled with back while it is still held, so the '放置' hint must
     * disappear. The second press is released, and the single event must end up starting at 12:00,
     * the same figure RulesTest gets from movedStartHour(10, 2, 4).
     */
    @Test fun dragMovesAnEventAndBackCancelsAHeldDrag() {
        repo.event("散步", 0, 10, 11)
        val scenario = compose.start()
        compose.waitLabel("散步")
        val ten = compose.spot("10:00").top
        val hour = compose.spot("11:00").top - ten
        val grab = Offset(compose.spot("周一").center.x, ten + hour / 2)
        compose.hold(grab, 2, Offset(0f, hour / 2))
        compose.waitText("放置")
        // Back is sent through the activity's dispatcher, so the app's own back handling runs
        // while the drag is still held.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("放置")).fetchSemanticsNodes().isEmpty() }
        compose.release()
        compose.hold(grab, 4, Offset(0f, hour / 2))
        compose.waitText("放置")
        compose.release()
        compose.waitUntil(10_000) { repo.events().single().getString("start") == at(monday(), 12).toString() }
    }

    @Test fun timeOutsideTheDisplayRangeAsksFirst() {
        // Weekday of nextHour in zone SH, counted with Monday as 0. The preferences show only the
        // following day, wrapping 6 to 0, so the default '+' slot always falls outside the display
        // range.
        val day = nextHour.atZone(SH).dayOfWeek.value - 1
        repo.preferences(listOf((day + 1) % 7), 0, 24)
        compose.start()
        compose.waitText("积木盒", substring = true)
        press("+")
        saveNewEvent("夜读")
        compose.waitText("超出你的基础显示范围", substring = true)
        // Nothing is stored until the warning is confirmed.
        assertEquals(0, repo.events().size)
        press("继续保存")
        waitEvents(1)
    }

    @Test fun conflictNamesTheClashAndSavesOnlyWhenForced() {
        repo.preferences((0..6).toList(), 0, 24)
        // Created directly on the server in exactly the slot the editor will propose, so the new
        // event is certain to clash with it.
        repo.send("/events", "POST", json("title" to "例会", "start" to nextHour.toString(),
            "end" to nextHour.plusSeconds(3600).toString(), "repeat" to "none", "repeatUntil" to null, "reminderMinutes" to null))
        compose.start()
        compose.waitText("积木盒", substring = true)
        press("+")
        saveNewEvent("面试")
        compose.waitText("与这些日程冲突：例会")
        // The conflict message alone does not save anything; only the forced save adds the second
        // event.
        assertEquals(1, repo.events().size)
        press("仍然保存")
        waitEvents(2)
    }

    @Test fun repeatingEventIsNotDragged() {
        repo.event("晨练", 0, 10, 11, "weekly")
        compose.start()
        compose.waitLabel("晨练")
        val ten = compose.spot("10:00").top
        // Holding a repeating event must show the message instead of starting a drag, and the
        // stored start must stay at Monday 10:00.
        compose.hold(Offset(compose.spot("周一").center.x, ten + 10f), 1, Offset(0f, 40f))
        compose.waitText("重复日程请在编辑页修改整个系列")
        compose.release()
        assertEquals(at(monday(), 10).toString(), repo.events().single().getString("start"))
    }
}
