package app.cache

const val MIDDLE_DOT = '\u00B7'

const val MULTIPLY_SIGN = '\u00D7'

const val BULLET = '\u2022'

const val EURO_SIGN = '\u20AC'

const val POUND_SIGN = '\u00A3'

/** Space that does not allow a line break when wrapping text */
const val NO_BREAK_SPACE = '\u00A0'

/** Hyphen that does not allow a line break when wrapping text **/
const val NON_BREAKING_HYPHEN = '\u2011'
