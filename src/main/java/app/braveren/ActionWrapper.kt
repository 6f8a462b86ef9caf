/*
 * Wraps a no-argument lambda in a class whose invoke simply forwards to it.
 */
package app.braveren

internal class ActionWrapper(private val action: () -> Unit) : () -> Unit { override fun invoke() = action() }
