/*
 * Named constants for the no-break space, multiplication sign, euro and pound characters.
 */
package dallalio.utils

val nbsp = '\u00A0'
val times = '\u00D7'
val euro = '\u20AC'
val pound = '\u00A3'
