package com.jetbrains.ls.floating.license

import com.jetbrains.ls.floating.state.Counter
import com.jetbrains.ls.floating.state.License
import com.jetbrains.ls.floating.state.Ticket

// The licences, seat counters and tickets of this protocol are the server's own.
typealias LicenseKey = License
typealias LicenseCounter = Counter
typealias DateHolder = Ticket

enum class RegistrationState { UNREGISTERED, EMAIL, ONLINE, OFFLINE }

/**
 * The most recently prolonged ticket of the licence.
 */
fun LicenseTicketManager.findLatestTicketFor(license: LicenseKey): DateHolder? =
    ticketsById.values.filter { it.license == license }.maxByOrNull { it.timestamp }
