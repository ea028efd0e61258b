/*
 * Expresses this as a percent of other, e.g. 1.percentOf(4) is 25.0, and returns 0.0 when other is
 * zero.
 */
package app.cache

fun Int.percentOf(other: Int): Double {
    return if (other == 0) 0.0 else this.toDouble() / other * 100
}
