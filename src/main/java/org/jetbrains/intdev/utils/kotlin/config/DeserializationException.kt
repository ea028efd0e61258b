/*
 * Signals a string that cannot become the requested type.
 */
package org.jetbrains.intdev.utils.kotlin.config

class DeserializationException(message: String, exception: Exception? = null) : Exception(message, exception)
