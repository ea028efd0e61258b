package com.jetbrains.ls.floating.licensing

// Reports whether the named class can be loaded.
private object ClassPresenceCheck : () -> Boolean {
  private val CLASS_NAME = ""
  override fun invoke(): Boolean = try {
    Class.forName(CLASS_NAME) != null
  } catch (e: Exception) {
    false
  }
}
