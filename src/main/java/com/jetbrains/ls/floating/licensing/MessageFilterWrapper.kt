/*
 * Passes each message check to the wrapped predicate and returns its result unchanged.
 */
package com.jetbrains.ls.floating.licensing

import com.jetbrains.ls.responses.InfoMessage

private class MessageFilterWrapper(
  private val messageFilter: (InfoMessage) -> Boolean,
) : (InfoMessage) -> Boolean {
  override fun invoke(message: InfoMessage): Boolean = messageFilter(message)
}
