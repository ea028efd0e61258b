package com.jetbrains.ls.floating.access

/**
 * Whether the whole value matches the rule's pattern, ignoring case; a missing or blank pattern
 * matches anything, a missing value is matched as empty.
 */
fun matchesPattern(pattern: String?, value: String?): Boolean =
    pattern.isNullOrBlank() || pattern.trim().toRegex(RegexOption.IGNORE_CASE).matches(value.orEmpty())
