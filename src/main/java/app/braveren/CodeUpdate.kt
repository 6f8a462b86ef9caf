/*
 * Change callback that passes each new code value to writeCode.
 */
package app.braveren

import androidx.compose.runtime.MutableState

internal class CodeUpdate(
    private val code: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        writeCode(code, value)
    }
}
