/*
 * Holds an Occurrence together with two integers, column and count, as one immutable value.
 */
package app.braveren

internal data class Placement(val e: Occurrence, val column: Int, val count: Int)
