/*
 * Combines two nullable values: if one is null the other is returned, and res runs only when both
 * are present.
 */
@file:JvmName("NullSafeMerger")

package dallalio.cache

fun <T> mergeNullable(left: T?, right: T?, res: (T, T) -> T): T? = when {
    left == null && right == null -> null
    left == null && right != null -> right
    left != null && right == null -> left
    else -> res(left!!, right!!)
}
