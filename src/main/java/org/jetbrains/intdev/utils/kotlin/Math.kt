/*
 * Double helpers for rounding, tolerance comparison and fixed-digit text.
 */
package org.jetbrains.intdev.utils.kotlin

import java.util.Locale

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong

fun Double.round(precision: Int): Double {
    val denominator = 10.0.pow(precision)
    // Rounds half up through roundToLong, e.g. 1.25 at precision 1 becomes 12.5, then 13, then
    // 1.3.
    return (this * denominator).roundToLong() / denominator
}

fun Double.equals(num: Double, epsilon: Double) = abs(this - num) < epsilon

/**
 * Locale.US keeps the decimal separator a dot.
 */
fun Double.format(digits: Int) = String.format(Locale.US, "%.${digits}f", this)
