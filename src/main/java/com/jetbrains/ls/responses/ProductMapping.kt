/*
 * Mutable record of three strings, each defaulting to empty for no-argument construction.
 */
package com.jetbrains.ls.responses

data class ProductMapping(
    var uuid: String = "",
    var edition: String = "",
    var code: String = ""
)
