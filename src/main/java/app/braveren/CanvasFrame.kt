/*
 * Private holder grouping a list of day numbers with from, to and scale values.
 */
package app.braveren

private data class CanvasFrame(val days: List<Int>, val from: Int, val to: Int, val scale: Int)
