package com.jetbrains.ls.responses

data class FloatingLicenseDescriptor(
    var display: String,
    var item_id: String,
    var allowance: String,
    var quantity: Int,
    var trueUp: Boolean,
    var isPlugin: Boolean
) {
    constructor() : this("", "", "", 0, false, false)

    constructor(
        display: String,
        item_id: String,
        productAllowance: List<String>,
        quantity: Int,
        trueUp: Boolean,
        isPlugin: Boolean
    ) : this(display, item_id, productAllowance.joinToString(SEPARATOR), quantity, trueUp, isPlugin)

    /**
     * Inverse of the list constructor; an empty allowance yields one empty string, not an empty
     * list, and any item containing a newline comes back split in two.
     */
    fun productAllowance(): List<String> = allowance.split(SEPARATOR)

    companion object {
        const val SEPARATOR = "\n"
        const val LATEST = "L"
        const val FALLBACK = "F"
    }
}
