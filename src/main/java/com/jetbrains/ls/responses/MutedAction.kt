/*
 * Mutable one-field record for an action string, defaulting to empty.
 */
package com.jetbrains.ls.responses

data class MutedAction(
    var action: String = ""
)
