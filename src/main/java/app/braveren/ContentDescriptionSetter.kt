/*
 * Semantics block that gives an event a spoken description from its title, a supplied time text
 * and a tap-for-details hint.
 */
package app.braveren

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class ContentDescriptionSetter(
    private val e: Occurrence,
    private val timeDescription: String,
) : ((SemanticsPropertyReceiver) -> Unit) {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // getString throws if the raw JSON has no title, and the parts are joined with full-width
        // commas.
        semantics.contentDescription = "${e.raw.getString("title")}，$timeDescription，点击查看详情"
    }
}
