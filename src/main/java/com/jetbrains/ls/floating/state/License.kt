package com.jetbrains.ls.floating.state

import cylera.konfy.GlobalKonfy

/**
 * Seats of one licence item: the product codes it covers, each with the newest product version
 * (versionNumber) it covers, or null for any. A trial or flagged licence is handed out after the
 * others; limits are seat limits by product (limit, seats in use).
 */
data class License(
    val display: String,
    val code: String,
    val products: Map<String, Int?>,
    val version: Int?,
    val isTrial: Boolean = false,
    val flagged: Boolean = false,
    val active: Boolean = true,
    val limits: Map<String, Pair<Int, Int>> = emptyMap()
) : Comparable<License> {
    fun supports(product: String, versionNumber: Int): Boolean =
        product in products && products[product].let { it == null || versionNumber <= it }

    fun productDescription(): String = display

    fun productCode(): String = code

    fun products(): Map<String, Int?> = products

    val productName: String
        get() = code

    val signature: String
        get() = display

    val productNames: Set<String>
        get() = products.keys

    fun isFlagged(): Boolean = flagged

    fun limits(): Map<String, Pair<Int, Int>> = limits

    /**
     * Products with their newest covered version and the licence's code.
     */
    val productMap: Map<String, Pair<Int?, String>>
        get() = products.mapValues { it.value to code }

    /**
     * Licences covering more products rank first.
     */
    fun sortKey(): Int = products.size

    /**
     * The licence's tickets in the order they were issued, by the machine and address they were
     * issued to.
     */
    val tickets: Map<String, Pair<Int, Ticket>>
        get() = Server.ticketsById.values.filter { it.license == this }.sortedBy { it.issued }
            .withIndex().associate { (index, ticket) -> ticket.key to (index to ticket) }

    override fun compareTo(other: License): Int = compareValuesBy(this, other, { it.code }, { it.version }, { it.display })

    companion object {
        /**
         * Whether tickets, rather than licence flags, decide which licence is handed out first.
         */
        fun internalOrdering(): Boolean = GlobalKonfy.tryGet<Boolean>("license.ordering.internal") ?: false

        /**
         * Whether the licence flags come before the age of the licence's tickets.
         */
        fun stateOrdering(): Boolean = GlobalKonfy.tryGet<Boolean>("license.ordering.state") ?: false
    }
}

/**
 * Free and taken seats of a licence.
 */
class Counter(available: Int, allocated: Int) {
    var available = available
        private set
    var allocated = allocated
        private set

    fun add(count: Int) {
        available += count
    }

    fun acquire() {
        available--
        allocated++
    }

    fun release() {
        available++
        allocated--
    }

    val balance: Int
        get() = available

    val usageCount: Int
        get() = allocated
}
