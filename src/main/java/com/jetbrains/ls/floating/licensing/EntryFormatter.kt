/*
 * Turns a string map entry into key=value text; key a with value b gives a=b.
 */
package com.jetbrains.ls.floating.licensing

private object EntryFormatter : (MutableMap.MutableEntry<String, String>) -> CharSequence {
  override fun invoke(entry: MutableMap.MutableEntry<String, String>): CharSequence = entry.key + "=" + entry.value
}
