/*
 * Switches the shared pager state to this tab's fixed index when invoked.
 */
package app.braveren

import androidx.compose.runtime.MutableIntState

internal class PageTabSelect(private val index: Int, private val pageState: MutableIntState) : () -> Unit { override fun invoke() = setPage(pageState, index) }
