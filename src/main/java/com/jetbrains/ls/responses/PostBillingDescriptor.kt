package com.jetbrains.ls.responses

/**
 * Whether seats used beyond the licences are billed afterwards, and up to how many.
 */
data class PostBillingDescriptor(
    var enabled: Boolean = false,
    var limit: Int = 0
)
