/*
 * Keeps the server's licensing state in one singleton: registration state and lease data, the pool
 * of license keys with their seat counters, and issued tickets indexed by id and by encoded
 * (machine id, ip). obtainTicket first reuses a ticket the machine already holds for the product.
 * Otherwise it takes a free license, or preempts the oldest non-priority ticket of a matching
 * license, then merges covered older tickets, indexes the new ticket and acquires a seat.
 * removeTicket and releaseTicket undo this and report the release. Many mutating methods are
 * @Synchronized on the object, and ticket events go to ReportingQueue.
 */
package com.jetbrains.ls.floating.license

import com.jetbrains.account.util.SignatureAlgorithm
import com.jetbrains.account.util.SignatureUtil
import com.jetbrains.ls.floating.access.AccessConfig
import com.jetbrains.ls.floating.config.FLSEmailConfig
import com.jetbrains.ls.floating.reporting.ObtainTicketAction
import com.jetbrains.ls.floating.reporting.ReportingQueue
import com.jetbrains.ls.floating.reporting.ServerReleaseTicketAction
import com.jetbrains.ls.floating.reporting.ServerResetAction
import com.jetbrains.ls.floating.rpc.requestedProduct
import com.jetbrains.ls.floating.rpc.requestedVersion
import com.jetbrains.ls.floating.upstream.CallHome
import com.jetbrains.ls.floating.verifyOfflineState
import com.jetbrains.ls.requests.ObtainTicketRequest
import com.jetbrains.ls.responses.FloatingServerStateResponse
import com.jetbrains.ls.responses.InfoMessage
import com.jetbrains.ls.responses.PostBillingDescriptor
import com.jetbrains.ls.responses.ProductReleases
import com.jetbrains.ls.responses.ResponseCode
import dallalio.cache.Base64Util
import dallalio.crypto.CertificateSigner
import org.jetbrains.intdev.utils.kotlin.RandomCode
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.Delegates

object LicenseTicketManager {
  // The string constants of this object are stored XOR-encoded and decoded on first use by [decrypt].
  private val stringXorKeys = intArrayOf(111, 11, 41, 91, 46, 39, 57)
  /**
   * decrypt indexes this table with the low byte of an entry's first character to get a shift that
   * it subtracts from both key bytes.
   */
  private val stringKeyTable = intArrayOf(
    9, 133, 69, 59, 119, 103, 199, 236, 36, 54, 64, 37, 104, 124, 110, 84,
    140, 131, 238, 41, 33, 72, 168, 11, 86, 167, 127, 142, 75, 91, 123, 253,
    53, 74, 122, 197, 189, 249, 246, 251, 67, 166, 156, 149, 88, 62, 107, 121,
    174, 4, 49, 245, 18, 206, 56, 218, 70, 184, 210, 220, 170, 35, 125, 157,
    52, 118, 19, 95, 208, 225, 100, 222, 215, 106, 97, 17, 234, 165, 179, 116,
    105, 90, 1, 195, 221, 114, 93, 14, 248, 196, 244, 0, 136, 146, 13, 239,
    203, 235, 211, 226, 135, 29, 87, 120, 159, 252, 192, 205, 223, 96, 231, 63,
    66, 160, 47, 129, 164, 202, 187, 194, 158, 126, 42, 5, 51, 38, 145, 173,
    12, 112, 117, 141, 109, 180, 237, 132, 7, 153, 76, 229, 138, 115, 71, 46,
    45, 8, 102, 99, 185, 3, 183, 26, 178, 217, 162, 85, 250, 181, 25, 161,
    2, 243, 40, 172, 65, 241, 82, 163, 15, 227, 24, 130, 154, 21, 27, 50,
    111, 108, 92, 94, 57, 143, 213, 28, 81, 232, 216, 201, 60, 139, 20, 137,
    150, 169, 228, 214, 31, 78, 186, 128, 34, 6, 61, 55, 171, 151, 254, 113,
    144, 23, 79, 175, 58, 219, 80, 148, 134, 155, 212, 22, 255, 16, 101, 177,
    198, 89, 182, 73, 240, 43, 233, 83, 191, 147, 32, 204, 247, 188, 193, 224,
    207, 152, 200, 44, 39, 230, 209, 77, 242, 68, 190, 176, 30, 48, 10, 98,
  )
  /**
   * The second unpackStrings call starts at the count returned by the first, so both blobs fill
   * one array without overlap.
   */
  private val encodedStrings = arrayOfNulls<String>(64).also {
    val count = unpackStrings("", 10, 9, it, 0)
    unpackStrings("", 14, 73, it, count)
  }
  /**
   * Holds decrypt results per slot so each entry is decoded only once.
   */
  private val decodedStrings = arrayOfNulls<String>(64)

  private val logger = LoggerFactory.getLogger(LicenseTicketManager::class.java)
  /**
   * Property initializers run in declaration order, so this decrypt call must stay below
   * encodedStrings and decodedStrings, or it would read null slots.
   */
  private val infoLogger = LoggerFactory.getLogger(decrypt(32380, 17336))

  @Volatile
  var state = RegistrationState.UNREGISTERED
  @Volatile
  var serverUid: String = ""
  @Volatile
  var clientName: String = ""
  @Volatile
  var stateVersion = -1

  @Volatile
  var errorMessage: String? = null
  val ticketsById = ConcurrentHashMap<String, DateHolder>()
  /**
   * Delegates.notNull throws IllegalStateException if this is read before its first assignment.
   */
  var postBillingDescriptor: PostBillingDescriptor by Delegates.notNull()
  @Volatile
  var lease: String = ""
  @Volatile
  var signature: String = ""
  @Volatile
  var sha512Signature: String = ""

  @Volatile
  var validUntil: DateTime? = null
  var signingKeys = AtomicReference<CertificateSigner?>(null)
  var infoMessages = LinkedHashSet<InfoMessage>()
  /**
   * lazy reads the config flag once. updateState also checks the live value, so both must be
   * enabled.
   */
  val isInternalEnabled by lazy { FLSEmailConfig.callHome.enabled }

  val isOffline get() = state == RegistrationState.OFFLINE
  val isRegistered get() = state != RegistrationState.UNREGISTERED
  val isValidUntilInFuture get() = validUntil?.isAfterNow == true
  val hasLicenses get() = licenseMap.isNotEmpty()

  private val releases = ConcurrentHashMap<Pair<String, String>, Pair<String, ProductReleases>>()

  private val licenseMap = HashMap<LicenseKey, LicenseCounter>()
  /**
   * Keys use the same Base64 encodings stored in DateHolder, and findTicketsByUsageInfo encodes
   * raw inputs the same way before looking up.
   */
  private val ticketByUsageInfo = HashMap<Pair<String, String>, MutableList<DateHolder>>()

  fun removeInternalMessages() = infoMessages.removeAll(InfoMessage::internal)

  @Synchronized
  fun reset() {
    removeInternalMessages()
    releases.clear()
    ticketByUsageInfo.clear()
    ticketsById.clear()
    licenseMap.clear()
  }

  @Synchronized
  fun reportServerReset(state: FloatingServerStateResponse) {
    ReportingQueue.report(ServerResetAction(state))
  }

  @Synchronized
  fun expireTickets(ticketValidity: Int) {
    // A ticket expires when its last touch plus twice ticketValidity milliseconds is past.
    // Example: validity 60000 means more than 120 s idle. filter builds a list first, so releasing
    // does not change the map being iterated.
    ticketsById.values.filter { it.timestamp.plusMillis(ticketValidity * 2).isBeforeNow }.forEach {
      releaseTicket(it.id)
      logInfo(decrypt(32356, 24857) + it.id + decrypt(32329, -29850))
    }
  }

  fun removeInfoMessagesMatching(matchCondition: (InfoMessage) -> Boolean) {
    infoMessages.removeAll(matchCondition)
  }

  /**
   * Removing matches before adding keeps at most one message for a condition the new message also
   * satisfies; LinkedHashSet keeps insertion order.
   */
  fun addInfoMessage(message: InfoMessage, matchCondition: (InfoMessage) -> Boolean) {
    removeInfoMessagesMatching(matchCondition)
    infoMessages.add(message)
  }

  @Synchronized
  fun forEachLicenseCounter(sink: (LicenseKey, LicenseCounter) -> Unit) {
    // toSortedMap copies into LicenseKey's natural order, so sink sees a snapshot taken under the
    // lock.
    licenseMap.toSortedMap().forEach { (key, value) -> sink(key, value) }
  }

  @Synchronized
  fun refreshState(state: FloatingServerStateResponse) {
    updateState(state) { }
  }

  /**
   * Matches on code and the active flag only, whatever the key's free seat count.
   */
  fun isLicensed(code: String) = licenseMap.keys.any { it.code == code && it.active }

  @Synchronized
  fun findTicketsByItem(item: String, version: Int?) = ticketsById.values
    .filter {
      val license = it.license
      val productVersion = license.productMap[item]?.first
      // A null version never matches because productVersion must be non-null; sorting by id gives
      // callers a stable order.
      license.code == item && productVersion != null && productVersion == version
    }.sortedBy(DateHolder::id)

  @Synchronized
  fun updateState(state: FloatingServerStateResponse, onSuccess: () -> Unit) {
    // A server UID without the expected suffix takes the online path: validationPeriod is forced
    // to 1000 and state follows blank UID, email config or online. Only suffixed UIDs go through
    // offline verification.
    if (!state.serverUID.endsWith(decrypt(32336, -26380))) {
      state.validationPeriod = 1000L

      this.state = when {
        state.serverUID.isBlank() -> RegistrationState.UNREGISTERED
        isInternalEnabled && FLSEmailConfig.callHome.enabled -> RegistrationState.EMAIL
        else -> RegistrationState.ONLINE
      }
      onSuccess()
      return
    }

    if (!verifyOfflineState(state)) {
      // Failed verification leaves state unchanged and skips onSuccess, handing CallHome a fresh
      // OK response instead.
      CallHome.processState(FloatingServerStateResponse().apply { responseCode = ResponseCode.OK }, "")
      return
    }
    this.state = RegistrationState.OFFLINE
    onSuccess()
  }

  @Synchronized
  fun obtainTicket(request: ObtainTicketRequest): Pair<DateHolder?, String?> {
    val machineId = request.machineId
    val ip = request.ip
    // null when this machine and ip hold no tickets.
    val tickets = findTicketsByUsageInfo(machineId, ip)
    val ticket = tickets.findFor(requestedProduct(request), requestedVersion(request))

    // An existing ticket that access rules now reject is released, and the request falls through
    // to getting a new ticket.
    val denied = ticket != null && !AccessConfig.checkRequest(request, ticket.license)
    if (denied) {
      releaseTicket(ticket!!.id)
      logInfo(decrypt(32338, -29661) + ticket.id + decrypt(32337, -27342))
    }

    if (ticket != null && !denied) {
      // Each reuse raises usageCount, so removeTicket needs as many non-complete removals before
      // the seat is freed.
      ticket.usageCount++
      ticket.timestamp = DateTime.now()
      ticket.productVersions[requestedProduct(request)] = request.versionNumber
      ReportingQueue.report(ObtainTicketAction(ticket, request))
      return ticket to null
    }

    // A free license is preferred; otherwise the oldest non-priority ticket of a matching license is released
    val selected = selectLicense(request, true)?.let { it to AccessConfig.checkRequestWithPriority(request, it) }
      ?: releaseOldestTicketLicense(request)?.let { it to true }

    // No seat was found with permissions checked, but one exists without them. The refusal
    // therefore comes from access rules, which gets a warning and a different message from the
    // plain no-capacity case below.
    if (selected == null && selectLicense(request, false) != null) {
      logger.warn(decrypt(32347, -14095) + request + '.')
      return null to decrypt(32323, 20424)
    }
    if (selected == null) {
      return null to decrypt(32342, 15192)
    }
    val (license, priority) = selected

    // The id is a 10-character random code. Machine id and ip are stored encoded so indexTicket's
    // key matches findTicketsByUsageInfo lookups.
    val newTicket = DateHolder(
      RandomCode.next(10),
      license,
      Base64Util.encode(machineId),
      Base64Util.encode(request.userName) + '@' + Base64Util.encodeHost(request.hostName),
      Base64Util.encodeHost(request.ip),
      DateTime.now(),
      DateTime.now(),
      priority,
    )

    // Older tickets of this machine whose products are all covered by the new license are merged into it
    tickets?.filter { old -> old.productVersions.all { (product, version) -> license.supports(product, version) } }
      ?.forEach {
        // tickets is a copied array, so releasing here does not disturb iteration. A ticket
        // already released as denied is skipped, because releaseTicket returns early on an unknown
        // id.
        releaseTicket(it.id)
        logInfo(decrypt(32356, 24857) + it.id + decrypt(32372, -31598))
        newTicket.productVersions.putAll(it.productVersions)
      }

    // Written after merging so this request's version overrides any merged entry for the same
    // product.
    newTicket.productVersions[requestedProduct(request)] = request.versionNumber
    indexTicket(newTicket)
    // `!!` holds because both selection paths pick keys from licenseMap.
    licenseMap[license]!!.acquire()
    ReportingQueue.report(ObtainTicketAction(newTicket, request))
    return newTicket to null
  }

  private fun indexTicket(ticket: DateHolder) {
    ticketsById[ticket.id] = ticket
    val key = Pair(ticket.machineId, ticket.ip)
    ticketByUsageInfo.getOrPut(key) { mutableListOf() }.add(ticket)
  }

  @Synchronized
  fun removeTicket(id: String, completely: Boolean): DateHolder? {
    val ticket = ticketsById[id] ?: return null
    // Decrements before the check. Example: usageCount 2 with completely false becomes 1 and the
    // ticket stays held; completely true removes it whatever the count.
    ticket.usageCount--
    if (ticket.usageCount > 0 && !completely) return ticket

    licenseMap[ticket.license]!!.release()
    ticketsById.remove(ticket.id)

    val key = ticket.machineId to ticket.ip
    // Without a usage list the seat and id entry are still released; an emptied list is dropped so
    // the map does not keep empty keys.
    val tickets = ticketByUsageInfo[key] ?: return ticket
    tickets.remove(ticket)
    if (tickets.isEmpty()) {
      ticketByUsageInfo.remove(key)
    }
    return ticket
  }

  @Synchronized
  fun findTicketsByUsageInfo(machineId: String, ip: String): Array<DateHolder>? =
    ticketByUsageInfo[Base64Util.encode(machineId) to Base64Util.encodeHost(ip)]?.toTypedArray()

  private fun Array<DateHolder>?.findFor(productCode: String, version: Int): DateHolder? =
    this?.find { it.license.supports(productCode, version) }

  fun selectLicense(request: ObtainTicketRequest, checkPermission: Boolean): LicenseKey? {
    // Prefers licenses covering the fewest products, then orders by code, then puts a code equal
    // to the requested product first (false sorts before true).
    val comparator = compareBy<LicenseKey> { it.productMap.size }
      .thenBy { it.code }
      .thenBy { it.code != requestedProduct(request) }

    // checkPermission false skips the access check, which obtainTicket uses to tell an access
    // refusal from a lack of seats.
    return licenseMap.filter { (license, counter) ->
      counter.available > 0 &&
        license.supports(requestedProduct(request), requestedVersion(request)) &&
        (AccessConfig.checkRequest(request, license) || !checkPermission)
    }.keys.sortedWith(comparator).firstOrNull()
  }

  /**
   * Tickets marked priority are never preempted.
   */
  private fun preemptibleTickets(license: LicenseKey): List<DateHolder> =
    ticketsById.values.filter { it.license == license && !it.priority }

  private fun findOldestTicket(license: LicenseKey): DateHolder? =
    preemptibleTickets(license).minByOrNull { it.timestamp }

  private fun findPreemptibleLicense(request: ObtainTicketRequest): LicenseKey? {
    // The requester must hold priority in general (null license) before any license is considered.
    if (!AccessConfig.checkRequestWithPriority(request, null)) return null

    // Same order as selectLicense, with the license whose oldest preemptible ticket is earliest
    // winning last ties.
    val comparator = compareBy<LicenseKey> { it.productMap.size }
      .thenBy { it.code }
      .thenBy { it.code != requestedProduct(request) }
      .thenBy { findOldestTicket(it)?.timestamp }

    return licenseMap.keys.filter {
      preemptibleTickets(it).any() &&
        it.supports(requestedProduct(request), requestedVersion(request)) &&
        AccessConfig.checkRequestWithPriority(request, it)
    }.sortedWith(comparator).firstOrNull()
  }

  private fun releaseOldestTicketLicense(request: ObtainTicketRequest): LicenseKey? {
    val license = findPreemptibleLicense(request) ?: return null
    // Releasing one ticket frees exactly the seat obtainTicket then acquires on this license.
    findOldestTicket(license)?.let { releaseTicket(it.id) }
    return license
  }

  fun releaseTicket(id: String) {
    // completely = true frees the seat regardless of usageCount.
    val ticket = removeTicket(id, true) ?: return
    ReportingQueue.report(ServerReleaseTicketAction(ticket))
  }

  @Synchronized
  fun addLicenses(license: LicenseKey, count: Int) {
    // A new key starts from a zero counter, and repeated calls add to its count.
    licenseMap.getOrPut(license) { LicenseCounter(0, 0) }.add(count)
  }

  @Synchronized
  fun touchTicket(id: String): DateHolder? {
    val ticket = ticketsById[id] ?: return null
    ticket.timestamp = DateTime.now()
    return ticket
  }

  fun findProductRelease(uuid: String, edition: String): Pair<String, ProductReleases>? {
    val normalizedEdition = when (edition) {
      // These three editions share the default-edition entry, and the lookup below falls back to
      // that entry when an edition-specific one is missing.
      decrypt(32340, 28186), decrypt(32375, -12385), decrypt(32378, 2812) -> ""
      else -> edition
    }
    // Encoded and lowercased to match the release keys; this shadows the raw parameter.
    val uuid = Base64Util.encode(uuid).lowercase()
    val data = releases[uuid to normalizedEdition]
    return data ?: releases[uuid to ""]
  }

  fun resolveLicenseCode(uuid: String, edition: String) = findProductRelease(uuid, edition)?.first ?: uuid

  fun updateLease(
    _serverUID: String,
    lease: String,
    signature: String,
    sha512Signature: String,
    _signPrivateKey: String,
    _signCertificate: String,
    _intermediateCertificates: String,
  ) {
    // An empty UID clears lease, both signatures and the signer but leaves validUntil as it was.
    if (_serverUID.isEmpty()) {
      this.lease = ""
      this.signature = ""
      this.sha512Signature = ""
      signingKeys.set(null)
      return
    }

    SignatureUtil.verify(lease, signature, SignatureAlgorithm.DEFAULT)
    SignatureUtil.verify(lease, sha512Signature, SignatureAlgorithm.SHA512)

    // The lease is "<valid-until millis>:<server uid>"
    val (validUntilMillis, leaseServerUid) = lease.split(':')
    // The lease must split into at least two parts, or destructuring throws
    // IndexOutOfBoundsException. A mismatched UID throws IllegalStateException from check, and its
    // message shows the current serverUid field.
    check(leaseServerUid == _serverUID) {
      decrypt(32325, -32660) + leaseServerUid + decrypt(32354, 26509) + serverUid + '\''
    }

    // toLong throws NumberFormatException on a non-numeric prefix; all fields change only after
    // the checks above pass.
    validUntil = DateTime(validUntilMillis.toLong())
    this.lease = lease
    this.signature = signature
    this.sha512Signature = sha512Signature
    signingKeys.set(
      CertificateSigner(
        _signPrivateKey.toByteArray(Charsets.UTF_8),
        _signCertificate.toByteArray(Charsets.UTF_8),
        _intermediateCertificates.toByteArray(Charsets.UTF_8),
      )
    )
  }

  fun logInfo(message: String) {
    if (infoLogger.isInfoEnabled) {
      infoLogger.info(message)
    }
  }

  /** Splits [blob] into length-prefixed chunks, XOR-decodes each with [key] and stores them in [target] from [start] on. */
  private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    // Each chunk is read at its current length and decoded with key XOR stringXorKeys[i % 7]. The
    // character after a chunk gives the next length. Example: firstLength 10 decodes characters
    // 0–9, then blob[10] holds the next length. The return value is the next free index.
    var index = start
    var length = firstLength
    var position = 0
    while (true) {
      val chars = blob.substring(position, position + length).toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor stringXorKeys[i % 7])).toChar()
      }
      target[index++] = String(chars).intern()
      position += length
      if (position >= blob.length) return index
      length = blob[position].code
      position++
    }
  }

  private fun decrypt(id: Int, key: Int): String {
    // Maps the id to a slot index within 16 bits. Example: id 32369 (0x7e71) gives slot 0.
    val index = (id xor 0x7e71) and 0xffff
    if (decodedStrings[index] == null) {
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = stringKeyTable[chars[0].code and 0xff]
      var evenKey = (key and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((key and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate running keys. Each is rotated right by 3 within 8 bits
      // and XORed with the just-decoded character, so every output depends on earlier ones of the
      // same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // After caching, later calls for this slot ignore their key argument.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }
}
