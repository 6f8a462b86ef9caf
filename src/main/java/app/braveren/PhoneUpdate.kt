/*
 * Change callback that passes each new phone value to writePhone.
 */
package app.braveren

import androidx.compose.runtime.MutableState

internal class PhoneUpdate(
    private val phone: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        writePhone(phone, value)
    }
}
