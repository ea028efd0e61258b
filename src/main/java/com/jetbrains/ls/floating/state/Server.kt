package com.jetbrains.ls.floating.state

import com.jetbrains.ls.JBAPublicKeys
import com.jetbrains.ls.floating.access.AccessConfig
import com.jetbrains.ls.floating.reporting.ObtainTicketAction
import com.jetbrains.ls.floating.reporting.ReportingQueue
import com.jetbrains.ls.floating.reporting.ServerReleaseTicketAction
import com.jetbrains.ls.floating.reporting.ServerResetAction
import com.jetbrains.ls.requests.AbstractRequest
import com.jetbrains.ls.responses.InfoMessage
import com.jetbrains.ls.responses.FloatingServerStateResponse
import com.jetbrains.ls.responses.ProductMapping
import com.jetbrains.ls.util.RpcUtil
import dallalio.utils.RandomCode
import java.util.Collections
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The server's state: its registration, the licences and seats the account service gave it, the
 * tickets handed out on them, and the lease that lets it hand them out.
 */
object Server {
    val logger: Logger = LoggerFactory.getLogger("Server")
    val log: Logger
        get() = logger

    fun log(): Logger = logger

    /**
     * Messages for the dashboard, from the server's parts and from the account service.
     */
    val infoMessages: MutableSet<InfoMessage> = Collections.synchronizedSet(LinkedHashSet())

    /**
     * Adds the message in place of those the condition matches.
     */
    fun addInfoMessage(message: InfoMessage, replaces: (InfoMessage) -> Boolean) {
        synchronized(infoMessages) {
            infoMessages.removeIf(replaces)
            infoMessages += message
        }
    }

    fun removeInfoMessages(condition: (InfoMessage) -> Boolean) {
        infoMessages.removeIf(condition)
    }

    @Volatile
    var serverUID = ""
    @Volatile
    var licensee = ""
        private set
    @Volatile
    var licenseType = -1
        private set
    @Volatile
    var mutedActions: Set<String> = emptySet()
        private set
    @Volatile
    var leaseString: String? = null
        private set
    @Volatile
    var leaseSignature: String? = null
        private set
    @Volatile
    private var leaseValidUntil: DateTime? = null

    private var productMapping: List<ProductMapping> = emptyList()
    private var upstreamMessages: Set<InfoMessage> = emptySet()
    private val counters = LinkedHashMap<License, Counter>()
    private val tickets = LinkedHashMap<String, Ticket>()

    fun hasValidLease(): Boolean = leaseValidUntil?.isAfterNow == true

    /**
     * Takes the lease "<valid until, ms>:<server UID>" once its signature verifies against the
     * account's key.
     */
    fun updateLease(lease: String, signature: String) {
        RpcUtil.verifySignature(lease, signature, JBAPublicKeys.createVerifyingSignature())
        val (validUntil, uid) = lease.split(':', limit = 2)
        check(uid == serverUID) { "The lease is for server $uid, not $serverUID" }
        leaseValidUntil = DateTime(validUntil.toLong())
        leaseString = lease
        leaseSignature = signature
    }

    /**
     * Takes the account's new data; the tickets handed out so far are dropped.
     */
    @Synchronized
    fun resetData(state: FloatingServerStateResponse) {
        serverUID = state.serverUID
        licensee = state.licensee
        licenseType = state.licenseType
        productMapping = state.productMapping
        mutedActions = state.mutedActions.map { it.action }.toSet()
        synchronized(infoMessages) {
            infoMessages.removeAll(upstreamMessages)
            upstreamMessages = state.infoMessages.toSet()
            infoMessages.addAll(upstreamMessages)
        }
        tickets.clear()
        counters.clear()
        ReportingQueue.report(ServerResetAction(state))
        for (descriptor in state.licenses) {
            val products = descriptor.codes.split(',').map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf(descriptor.item_id) }
            val license = License(descriptor.display, descriptor.item_id, products.associateWith { descriptor.version }, descriptor.version)
            counters.getOrPut(license) { Counter(0, 0) }.add(descriptor.quantity)
        }
    }

    @Synchronized
    fun describeLicenses(sink: (License, String, Int?, Int, Int) -> Unit) {
        counters.forEach { (license, counter) -> sink(license, license.code, license.version, counter.available, counter.allocated) }
    }

    @Synchronized
    fun forEachLicense(sink: (License, Counter) -> Unit) {
        counters.forEach { (license, counter) -> sink(license, counter) }
    }

    val ticketsById: Map<String, Ticket>
        @Synchronized get() = LinkedHashMap(tickets)

    @Synchronized
    fun findLicense(code: String, version: Int?): License? = counters.keys.find { it.code == code && it.version == version }

    @Synchronized
    fun counter(code: String, version: Int?): Counter? = findLicense(code, version)?.let { counters[it] }

    @Synchronized
    fun listTickets(code: String, version: Int?): List<Ticket> =
        tickets.values.filter { it.license.code == code && it.license.version == version }.sortedBy { it.issued }

    /**
     * The product code that a product UUID and edition stand for; the UUID itself when unknown.
     */
    fun mapProductUUID(uuid: String?, edition: String): String {
        val mapping = productMapping.filter { it.uuid.equals(uuid, ignoreCase = true) }
        return (mapping.find { it.edition == edition } ?: mapping.find { it.edition.isEmpty() })?.code ?: uuid.orEmpty()
    }

    /**
     * A machine's ticket that covers the product is handed out again while the access rules allow
     * it. Otherwise a free seat of the narrowest licence that covers the product and that the rules
     * allow is taken; with none free, a request the priority rules favour takes over the oldest
     * ordinary ticket of such a licence. Null when no seat is left.
     */
    @Synchronized
    fun obtainTicket(ip: String, hostName: String?, machineId: String, userName: String?, productCode: String, versionNumber: Int,
                     request: AbstractRequest<*>): Ticket? {
        val now = DateTime.now()
        tickets.values.find { it.clientId == machineId && it.ip == ip && it.license.supports(productCode, versionNumber) }?.let {
            if (AccessConfig.checkRequest(request, it.license)) {
                it.count++
                it.checked = now
                it.usage[productCode] = versionNumber
                ReportingQueue.report(ObtainTicketAction(it, request))
                return it
            }
            releaseTicket(it.id, completely = true)
        }
        val candidates = counters.keys.filter { it.supports(productCode, versionNumber) }
            .sortedWith(compareBy<License> { it.products.size }.thenBy { it.code })
        val (license, priority) = candidates.find { counters.getValue(it).available > 0 && AccessConfig.checkRequest(request, it) }
            ?.let { it to AccessConfig.checkRequestWithPriority(request, it) }
            ?: takeOverOldestTicket(request, candidates)?.let { it to true }
            ?: return null
        return Ticket(RandomCode.next(10), license, machineId, "$userName@$hostName", ip, now, now, priority).also {
            tickets[it.id] = it
            it.usage[productCode] = versionNumber
            counters.getValue(license).acquire()
            ReportingQueue.report(ObtainTicketAction(it, request))
        }
    }

    private fun takeOverOldestTicket(request: AbstractRequest<*>, candidates: List<License>): License? {
        if (!AccessConfig.checkRequestWithPriority(request, null)) return null
        val oldest = tickets.values.filter { !it.priority && it.license in candidates && AccessConfig.checkRequestWithPriority(request, it.license) }
            .minByOrNull { it.checked } ?: return null
        releaseTicket(oldest.id, completely = true)
        logger.info("Ticket ${oldest.id} of ${oldest.userId} was taken over by a priority user")
        return oldest.license
    }

    @Synchronized
    fun prolongTicket(id: String): Ticket? = tickets[id]?.also { it.checked = DateTime.now() }

    /**
     * Each obtain of a ticket is released once; the seat is free after the last.
     */
    @Synchronized
    fun releaseTicket(id: String, completely: Boolean = false): Ticket? {
        val ticket = tickets[id] ?: return null
        ticket.count--
        if (ticket.count > 0 && !completely) return ticket
        tickets.remove(id)
        counters[ticket.license]?.release()
        ReportingQueue.report(ServerReleaseTicketAction(ticket))
        return ticket
    }

    /**
     * Releases the tickets not prolonged for twice their validity (ms).
     */
    @Synchronized
    fun checkStalledTickets(ticketValidity: Int) {
        tickets.values.filter { it.checked.plusMillis(ticketValidity * 2).isBeforeNow }.forEach {
            releaseTicket(it.id, completely = true)
            logger.info("Ticket ${it.id} of ${it.userId} was released: not prolonged in time")
        }
    }
}
