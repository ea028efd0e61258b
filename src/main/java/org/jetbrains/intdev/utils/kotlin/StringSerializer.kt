/*
 * Wraps the implementer's string conversions so that any thrown Exception becomes null, after an
 * overridable hook that does nothing by default.
 */
package org.jetbrains.intdev.utils.kotlin

interface StringSerializer<T : Any> {
  fun deserialize(value: String): T? = try {
    deserializeFunc(value)
  } catch (e: Exception) {
    onDeserializeException(e)
    null
  }

  fun serialize(value: T) = try {
    serializeFunc(value)
  } catch (e: Exception) {
    onSerializeException(e)
    null
  }


  /**
   * May itself return null, which callers cannot tell apart from a caught failure.
   */
  fun deserializeFunc(value: String): T?
  fun onDeserializeException(e: Exception) {}

  fun serializeFunc(value: T): String?
  fun onSerializeException(e: Exception) {}
}
