/*
 * Provides Compose buttons that open the platform date and time dialogs and report the user's
 * choice through a callback. DateTimeChoices stores its value as a "yyyy-MM-dd HH:mm" string and
 * parses it on each composition. It reuses DateChoice for the date half, and its own button edits
 * the time. Each picker writes back the whole string, keeping whichever half it did not change.
 */
package app.braveren

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@Composable
fun DateChoice(label: String, value: LocalDate, onChange: (LocalDate) -> Unit) {
    val context = LocalContext.current
    OutlinedButton(
        onClick = {
            DatePickerDialog(
                context,
                { _, y, m, d -> onChange(LocalDate.of(y, m + 1, d)) },
                value.year, value.monthValue - 1, value.dayOfMonth,
            ).show()
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    ) { Text("$label  ${value.year}年${value.monthValue}月${value.dayOfMonth}日") }
}

@Composable
fun DateTimeChoices(label: String, value: String, onChange: (String) -> Unit) {
    val context = LocalContext.current
    // Replacing the space with 'T' lets ISO parsing read the stored format. A blank or malformed
    // value falls back to the current minute in SH, with seconds and nanoseconds cleared.
    val current = runCatching { LocalDateTime.parse(value.replace(' ', 'T')) }
        .getOrDefault(LocalDateTime.now(SH).withSecond(0).withNano(0))
    val pattern = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    Text(label, style = MaterialTheme.typography.titleSmall)
    // Only the date is swapped; the parsed time of day is kept.
    DateChoice("日期", current.toLocalDate()) { onChange(it.atTime(current.toLocalTime()).format(pattern)) }
    OutlinedButton(
        onClick = {
            TimePickerDialog(
                context,
                { _, h, m -> onChange(current.withHour(h).withMinute(m).format(pattern)) },
                current.hour, current.minute, true,
            ).show()
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    ) { Text("时间  %02d:%02d（24小时制）".format(current.hour, current.minute)) }
}
