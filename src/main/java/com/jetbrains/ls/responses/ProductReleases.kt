package com.jetbrains.ls.responses

/**
 * The product code and the releases a product UUID and edition stand for.
 */
data class ProductReleases(
    var code: String = "",
    var releases: String = ""
)
