/*
 * Draws a tab's icon, chosen by the tab's position, and uses the label as its accessibility
 * description.
 */
package app.braveren

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class TabIcon(private val index: Int, private val label: String) : @Composable () -> Unit {
    /**
     * Index 0 gets the date icon and 1 the mail icon; every other index, negative ones included,
     * falls through to the share icon.
     */
    @Composable override fun invoke() = Icon(
        when (index) { 0 -> Icons.Default.DateRange; 1 -> Icons.Default.Email; else -> Icons.Default.Share },
        contentDescription = label
    )
}
