/*
 * Defines character constants for pound, euro, middle dot, multiplication sign, non-breaking space
 * and non-breaking hyphen.
 */
@file:JvmName("TypographyChars")

package dallalio.cache

const val poundSign = '\u00A3'
const val euroSign = '\u20AC'
const val middleDot = '\u00B7'
const val multiplySign = '\u00D7'
const val noBreakSpace = '\u00A0'
const val nonBreakingHyphen = '\u2011'
