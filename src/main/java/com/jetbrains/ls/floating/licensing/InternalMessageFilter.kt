/*
 * Predicate that keeps only info messages whose internal flag is true.
 */
package com.jetbrains.ls.floating.licensing

import com.jetbrains.ls.responses.InfoMessage

private object InternalMessageFilter : (InfoMessage) -> Boolean {
  override fun invoke(message: InfoMessage): Boolean = message.internal
}
