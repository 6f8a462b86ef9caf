/*
 * UI tests for blocks: each starts the app with an account from Stand, drives it through visible
 * labels, then checks server state through that account.
 */
package app.braveren

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.braveren.Stand.events
import app.braveren.Stand.hold
import app.braveren.Stand.release
import app.braveren.Stand.send
import app.braveren.Stand.spot
import app.braveren.Stand.start
import app.braveren.Stand.waitLabel
import app.braveren.Stand.waitText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BlockTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo = Stand.account()

    /**
     * Clicks the single clickable node showing the label.
     */
    private fun press(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    /**
     * Waits up to 10 s for a text field matching the label, then replaces its whole text.
     */
    private fun type(label: String, text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    }

    /**
     * Creates a 2-hour block, drags it to 10:00 on the day after monday(), and expects an event
     * from 10 to 12 and the block marked scheduled.
     */
    @Test fun newBlockGoesToTheDrawerAndIsPlacedByDrag() {
        compose.start()
        compose.waitText("积木盒 · 0")
        press("积木盒 · 0")
        press("+ 新积木")
        type("标题", "整理照片")
        type("预计小时", "2")
        press("保存")
        compose.waitText("积木盒 1 · 收起")
        val block = compose.spot("整理照片 · 2小时").center
        // x comes from the day label's center, and y sits 10 px below the top of the hour label,
        // just inside that hour.
        val target = Offset(compose.spot("周二").center.x, compose.spot("10:00").top + 10f)
        // Four steps of a quarter of the offset add up to the full move from block to target.
        compose.hold(block, 4, (target - block) / 4f)
        compose.waitText("放置")
        compose.release()
        compose.waitLabel("整理照片")
        compose.waitText("积木盒 0 · 收起")
        val event = repo.events().single()
        assertEquals(at(monday().plusDays(1), 10).toString(), event.getString("start"))
        assertEquals(at(monday().plusDays(1), 12).toString(), event.getString("end"))
        assertEquals("scheduled", items(repo.send("/state", "GET"), "blocks").single().getString("state"))
    }

    /**
     * Seeds a 1-hour block through the API, edits its title and interval, and checks the saved
     * interval.
     */
    @Test fun tapOnABlockEditsIt() {
        repo.send("/blocks", "POST", json("title" to "买菜", "estimatedDurationHours" to 1,
            "expiresOn" to today().plusDays(3).toString(), "reminderIntervalHours" to 0))
        compose.start()
        compose.waitText("积木盒 · 1")
        press("积木盒 · 1")
        press("买菜 · 1小时")
        compose.waitText("编辑积木")
        type("标题", "买水果")
        press("每2小时")
        press("保存")
        compose.waitText("买水果 · 1小时")
        val block = items(repo.send("/state", "GET"), "blocks").single()
        assertEquals(2, block.getInt("reminderIntervalHours"))
    }
}
