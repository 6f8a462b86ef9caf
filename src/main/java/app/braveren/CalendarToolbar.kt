/*
 * Draws a calendar header row whose title follows either the focused day or the shown week, and
 * passes every button and menu choice to caller callbacks instead of changing dates itself. Two
 * remembered flags drive the popups: one opens an overflow menu with today, scale, expand and
 * settings actions, the other opens a bottom sheet for picking a week. The sheet browses months on
 * its own local month state and reports a choice only through onPickWeek, then closes. The enabled
 * flag gates the header controls, but not the sheet's own buttons.
 */
package app.braveren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/**
 * Two-digit month, a dot, then two-digit day; the subtitle and the sheet's week cards share it, so
 * ranges read the same in both.
 */
private val shortDate = DateTimeFormatter.ofPattern("MM.dd")

/**
 * The caller owns all date state: week is used as the first of seven days, focus is the selected
 * day, and dayMode picks which one the title reads.
 */
@Composable
fun CalendarToolbar(
   week: LocalDate, focus: LocalDate, dayMode: Boolean, scale: Int, enabled: Boolean, expanded: Boolean,
   onNew: () -> Unit, onToday: () -> Unit, onSettings: () -> Unit, onScale: (Int) -> Unit,
   onWeek: () -> Unit, onPickWeek: (LocalDate) -> Unit, onExpand: () -> Unit
) {
   // Overflow menu visibility; it survives recomposition but starts closed again if the toolbar
   // leaves composition.
   var menu by remember { mutableStateOf(false) }
   // Whether the week sheet is showing; tapping the title column sets it, and dismissing the sheet
   // or picking a week clears it.
   var open by remember { mutableStateOf(false) }
   Row(
      Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(horizontal = 12.dp),
      verticalAlignment = Alignment.CenterVertically
   ) {
      // Only day mode gets this back button, which calls onWeek.
      if (dayMode) IconButton(onWeek, enabled = enabled) { Text("←") }
      // 标题与月份在同一栏，点击选择这个月内的周。
      Column(Modifier.weight(1f).clickable(enabled = enabled) { open = true }.padding(vertical = 5.dp)) {
         Row(verticalAlignment = Alignment.CenterVertically) {
            // A week spanning two months is titled by the month of its first day.
            Text(if (dayMode) "${focus.monthValue}月" else "${week.monthValue}月", fontSize = 23.sp, fontWeight = FontWeight.Bold, lineHeight = 27.sp)
            Icon(Icons.Default.ArrowDropDown, "选择月份内的周", Modifier.size(20.dp))
         }
         // Day mode subtracts one from dayOfWeek.value (1 for Monday to 7 for Sunday) to get a
         // zero-based daysText index. Week mode shows the first and seventh days, so a week
         // starting on day 29 of a 31-day month ends on day 4 of the next.
         Text(if (dayMode) "${focus.format(shortDate)} · ${daysText[focus.dayOfWeek.value - 1]}" else
            "${week.format(shortDate)}–${week.plusDays(6).format(shortDate)}", color = ink.copy(.7f), fontSize = 12.sp, lineHeight = 16.sp)
      }
      FilledTonalIconButton(onNew, enabled = enabled, colors = IconButtonDefaults.filledTonalIconButtonColors(mint, ink)) { Text("+") }
      Box {
         IconButton({ menu = true }, enabled = enabled) { Text("⋯") } // 右上角省略号菜单聚合次级控制。
         // The dropdown shows only while both the flag and enabled are true; dismissing it clears
         // the flag.
         DropdownMenu(menu && enabled, { menu = false }) {
            // Each item runs its callback and then closes the menu. The scale items that follow
            // check the current scale, and a scale outside 1 to 3 checks none.
            DropdownMenuItem({ Text("回到本周") }, { onToday(); menu = false })
            (1..3).forEach { v -> DropdownMenuItem({ Text(if (v == scale) "✓ ${v}x" else "${v}x") }, { onScale(v); menu = false }) }
            HorizontalDivider()
            // The arrow points up only when expanded in day mode; in week mode it stays down
            // whatever expanded is.
            DropdownMenuItem({ Text(if (expanded && dayMode) "▲" else "▼") }, { onExpand(); menu = false })
            DropdownMenuItem(
               {
                  Text("设置")
               },
               { onSettings(); menu = false })
         }
      }
   }

   if (open) {
      // Created inside the if, so each opening starts at the month of focus in day mode or of week
      // otherwise. Paging months never touches the caller's dates.
      var visible by remember { mutableStateOf(YearMonth.from(if (dayMode) focus else week)) }
      // skipPartiallyExpanded opens the sheet straight to full height.
      ModalBottomSheet(
         { open = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
         containerColor = Color.White
      ) {
         Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).navigationBarsPadding()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
               // 只承担月份浏览：切换月份不改变当前周，用户确认一张周卡后才跳转。
               IconButton({ visible = visible.minusMonths(1) }) { Text("‹") }
               Text("${visible.year}年${visible.monthValue}月", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
               IconButton({ visible = visible.plusMonths(1) }) { Text("›") }
            }
            Text("选择一周 · 周一开始", Modifier.padding(vertical = 8.dp), color = ink.copy(.7f), fontSize = 12.sp)
            // Caps the card list at 420dp and scrolls the rest.
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
               // The card whose start equals week is tinted mint, even in day mode where focus may
               // lie elsewhere in that week.
               CalendarLayoutPolicy.monthWeeks(visible).forEach { weekStart ->
                  Surface(
                     onClick = { onPickWeek(weekStart); open = false }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
                     color = if (weekStart == week) mint else Color(0xFFF7FAF5)
                  ) {
                     Text("${weekStart.format(shortDate)}–${weekStart.plusDays(6).format(shortDate)}")
                  }
               }
               // Leaves space after the last card inside the scroll area.
               Spacer(Modifier.height(20.dp))
            }
         }
      }
   }
}
