/*
 * Boolean helpers that turn a null flag into a default, or run a block only when the flag matches
 * and return null otherwise.
 */
package org.jetbrains.intdev.utils.kotlin

fun Boolean?.orTrue(): Boolean {
    return this ?: true
}

fun Boolean?.orFalse(): Boolean {
    return this ?: false
}

fun <T> Boolean.ifTrue(body: () -> T): T? {
    return if (this) body() else null
}

fun <T> Boolean.ifFalse(body: () -> T): T? {
    return if (!this) body() else null
}
