/*
 * Covers booking requests made through a share link. visitorAsks creates a share and posts a
 * request as a visitor. The owner's screens are then driven to review the request, accept it or
 * propose another time, and the server state is checked after each step. The activity is started
 * again after the request is posted, so the new launch sees it.
 */
package app.braveren

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.braveren.Stand.hold
import app.braveren.Stand.release
import app.braveren.Stand.send
import app.braveren.Stand.spot
import app.braveren.Stand.start
import app.braveren.Stand.waitLabel
import app.braveren.Stand.waitText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RequestTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo = Stand.account()

    /**
     * onFirst() is used because labels such as '申请' appear on more than one node.
     */
    private fun press(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onFirst().performClick()

    /** A visitor asks, through a share link, for Thursday 15:00–16:00 of this week. */
    private fun visitorAsks(): JSONObject {
        // The share's token from the create reply is the path segment a visitor posts requests to.
        val token = repo.send("/shares", "POST", json("title" to "约我")).getString("token")
        repo.send("/share/$token/requests", "POST", json("name" to "小王", "title" to "咖啡",
            "start" to at(monday().plusDays(3), 15).toString(), "end" to at(monday().plusDays(3), 16).toString()))
        return items(repo.send("/state", "GET"), "requests").single()
    }

    @Test fun requestIsReviewedAcceptedAndViewedInTheCalendar() {
        // use closes this first activity, which only checks the empty list, before the request
        // exists.
        compose.start().use {
            press("申请")
            compose.waitText("还没有收到申请")
        }
        visitorAsks()
        compose.start()
        compose.waitText("申请 · 1")
        press("申请 · 1")
        compose.waitText("小王 · 15:00 — 16:00")
        press("详情 / 处理")
        compose.waitText("待审核 · 不占位")
        compose.waitLabel("返回申请")
        // Accepting the original time turns the request into an event. The '申请 · 1' badge must
        // then vanish, and the server status must become "scheduled".
        press("同意原时间")
        compose.waitText("日程已安排 · 在日历查看")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("申请 · 1")).fetchSemanticsNodes().isEmpty() }
        assertEquals("scheduled", items(repo.send("/state", "GET"), "requests").single().getString("status"))
        // The follow-up link must lead to the calendar, where the accepted event shows as '咖啡'.
        press("日程已安排 · 在日历查看")
        compose.waitLabel("咖啡")
        compose.waitText("积木盒", substring = true)
    }

    @Test fun proposingANewTimeSendsTheSelection() {
        visitorAsks()
        compose.start()
        compose.waitText("申请 · 1")
        press("申请 · 1")
        press("详情 / 处理")
        press("提议新时间")
        val five = compose.spot("17:00").top
        val hour = compose.spot("18:00").top - five
        // The selection starts a quarter hour below 17:00 in Friday's column and moves half an
        // hour. The proposal must snap to 17:00–18:00 on Friday.
        compose.hold(Offset(compose.spot("周五").center.x, five + hour / 4), 1, Offset(0f, hour / 2))
        compose.release()
        // After the proposal, the request shows both the suggested time and the original one, and
        // neither of them blocks the calendar.
        compose.waitText("建议改期 · 不占位")
        compose.waitText("待审核 · 不占位")
        val request = items(repo.send("/state", "GET"), "requests").single()
        assertEquals("suggested", request.getString("status"))
        assertEquals(at(monday().plusDays(4), 17).toString(), request.getString("proposedStart"))
        assertEquals(at(monday().plusDays(4), 18).toString(), request.getString("proposedEnd"))
    }
}
