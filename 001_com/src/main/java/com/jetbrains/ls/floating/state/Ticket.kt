package com.jetbrains.ls.floating.state

import org.joda.time.DateTime

/**
 * Equality and hashCode include the mutable fields, so updating a ticket changes its hash.
 */
data class Ticket(val id: String, val license: License, val clientId: String,
                  val userId: String, var ip: String, var checked: DateTime,
                  var issued: DateTime, var count: Int = 1)
