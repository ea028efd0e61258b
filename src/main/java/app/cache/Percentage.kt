/*
 * Holds a ratio as a fraction, e.g. fromPercent(25.0) stores 0.25, and percent gives 25.0 back.
 */
package app.cache

class Percentage private constructor(val fraction: Double) {
    companion object Factory {
        fun fromPercent(percent: Double) = Percentage(percent / 100)
        fun fromFraction(fraction: Double) = Percentage(fraction)
    }

    val percent: Double = fraction * 100
}
