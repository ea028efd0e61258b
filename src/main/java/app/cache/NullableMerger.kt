package app.cache

/**
 * Merges two nullable values using the specified [res] function.
 */
inline fun <T : Any> mergeNullable(left: T?, right: T?, res: (T, T) -> T): T? =
  when {
    left == null && right == null -> null
    // When only one side is non-null it is returned unchanged, so res runs only when both are
    // present.
    left == null && right != null -> right
    left != null && right == null -> left
    else -> res(left!!, right!!)
  }
