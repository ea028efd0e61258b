/*
 * For example, 3.percentOf(4) gives 75.0, and a zero divisor returns 0.0 instead of dividing.
 */
package dallalio.cache

fun Int.percentOf(other: Int): Double = if (other == 0) 0.0 else this.toDouble() / other * 100
