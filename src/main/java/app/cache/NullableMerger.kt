package app.cache

/**
 * Merges two nullable values using the specified [res] function.
 */
inline fun <T : Any> mergeNullable(o: T?, b: T?, res: (T, T) -> T): T? =
  when {
    o == null && b == null -> null
    // When only one side is non-null it is returned unchanged, so res runs only when both are
    // present.
    o == null && b != null -> b
    o != null && b == null -> o
    else -> res(o!!, b!!)
  }
