package com.jetbrains.ls.floating.state

import com.jetbrains.ls.floating.rpc.ProlongTicketRequestHandler
import org.joda.time.DateTime

/**
 * Equality and hashCode include the mutable fields, so updating a ticket changes its hash.
 */
data class Ticket(val id: String, val license: License, val clientId: String,
                  val userId: String, var ip: String, var checked: DateTime,
                  var issued: DateTime, var count: Int = 1) {
    /**
     * The product versions the ticket has been obtained for, by product code.
     */
    val usage: MutableMap<String, Int> = HashMap()

    val members: License
        get() = license

    /**
     * Priority tickets are not taken over by other users when seats run out.
     */
    var priority = false

    constructor(id: String, license: License, clientId: String, userId: String, ip: String, checked: DateTime,
                issued: DateTime, priority: Boolean) : this(id, license, clientId, userId, ip, checked, issued) {
        this.priority = priority
    }

    val machineId: String
        get() = clientId

    /**
     * The machine and address the ticket was issued to.
     */
    val key: String
        get() = "$clientId@$ip"

    var timestamp: DateTime
        get() = checked
        set(value) {
            checked = value
        }

    var usageCount: Int
        get() = count
        set(value) {
            count = value
        }

    val productVersions: MutableMap<String, Int>
        get() = usage

    /**
     * When the ticket is released unless prolonged: twice the prolongation period after it was
     * last seen.
     */
    val validUntil: DateTime
        get() = checked.plusMillis(2 * ProlongTicketRequestHandler().calculateNextValidationPeriod().toInt())
}
