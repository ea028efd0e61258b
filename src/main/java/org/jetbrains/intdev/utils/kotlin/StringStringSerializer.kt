/*
 * Identity serializer: strings pass through unchanged both ways.
 */
package org.jetbrains.intdev.utils.kotlin

object StringStringSerializer : StringSerializer<String> {
  override fun deserializeFunc(value: String) = value
  override fun serializeFunc(value: String) = value
}
