/*
 * Stores a ratio as a fraction and derives percent; for example, fromPercent(25.0) gives fraction
 * 0.25 and percent 25.0.
 */
package dallalio.cache

class Percent private constructor(value: Double) {
  val percent: Double = value * 100
  val fraction: Double = value

  companion object {
    fun fromPercent(value: Double) = Percent(value / 100.0)
    fun fromFraction(value: Double) = Percent(value)
  }
}
