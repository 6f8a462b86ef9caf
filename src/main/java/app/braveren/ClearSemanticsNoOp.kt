/*
 * Semantics block that sets nothing, for callers that need an empty semantics lambda.
 */
package app.braveren

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

private object ClearSemanticsNoOp: ((SemanticsPropertyReceiver) -> Unit) {
    override fun invoke(semantics: SemanticsPropertyReceiver) = Unit
}
