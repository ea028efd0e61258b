/*
 * Builds chainable orderings of LicenseKey. FlaggedComparator is the base, and each wrapper asks
 * its inner comparator first. Depending on a LicenseKey flag, the wrapper either returns the inner
 * result when it is nonzero or falls through to its own key: ticket count, expiry of the latest
 * ticket, or the per-request order value stored under the request's key. Wrappers can be nested in
 * any order, and the innermost comparator's result is the one the outer layers may pass on.
 */
package com.jetbrains.ls.floating.license

import com.jetbrains.ls.floating.rpc.keyOf
import com.jetbrains.ls.requests.ObtainTicketRequest
import org.joda.time.DateTime

typealias LicenseKeyComparator = Comparator<LicenseKey>

class FlaggedComparator : LicenseKeyComparator {
    // compareValues on Booleans orders false before true, so unflagged keys sort ahead of flagged
    // ones.
    override fun compare(o1: LicenseKey, o2: LicenseKey): Int = compareValues(o1.isFlagged(), o2.isFlagged())
}

class SizeComparator(private val comparator: LicenseKeyComparator) : LicenseKeyComparator {
    override fun compare(o1: LicenseKey, o2: LicenseKey): Int {
        val condition = LicenseKey.internalOrdering()
        val diff = comparator.compare(o1, o2)
        // A clear internalOrdering() flag lets a nonzero inner result win. A set flag ignores the
        // inner result and lets ticket count alone decide. Example: the inner comparator says -1,
        // sizes are 3 and 1 and the flag is set, so the result is 1.
        if (condition.not() && diff != 0) {
            return diff
        }
        return compareValues(o1.tickets.size, o2.tickets.size)
    }
}

class DateComparator(private val comparator: LicenseKeyComparator) : LicenseKeyComparator {
    override fun compare(o1: LicenseKey, o2: LicenseKey): Int {
        val condition = LicenseKey.stateOrdering()
        val diff = comparator.compare(o1, o2)
        // Only a set flag lets the previous comparator decide
        if (condition && diff != 0) {
            return diff
        }
        // With the flag set, a key with no latest ticket yields null, and compareValues orders
        // null before any date. With the flag clear, `!!` throws NullPointerException for such a
        // key.
        val o1Time: DateTime? = if (condition) {
            LicenseTicketManager.findLatestTicketFor(o1)?.validUntil
        } else {
            LicenseTicketManager.findLatestTicketFor(o1)!!.validUntil
        }
        val o2Time: DateTime? = if (condition) {
            LicenseTicketManager.findLatestTicketFor(o2)?.validUntil
        } else {
            LicenseTicketManager.findLatestTicketFor(o2)!!.validUntil
        }
        return compareValues(o1Time, o2Time)
    }
}

class TicketOrderComparator(private val comparator: LicenseKeyComparator, private val request: ObtainTicketRequest) : LicenseKeyComparator {
    override fun compare(o1: LicenseKey, o2: LicenseKey): Int {
        val condition = LicenseKey.internalOrdering()
        val diff = comparator.compare(o1, o2)
        if (condition.not() && diff != 0) {
            return diff
        }
        // A key with no entry for the request's key gets Int.MAX_VALUE, so it sorts after every
        // key that has one.
        return compareValues(o1.tickets[request.keyOf()]?.first ?: Int.MAX_VALUE, o2.tickets[request.keyOf()]?.first ?: Int.MAX_VALUE)
    }
}

class TicketFallbackComparator(private val comparator: LicenseKeyComparator, private val request: ObtainTicketRequest) : LicenseKeyComparator {
    override fun compare(o1: LicenseKey, o2: LicenseKey): Int {
        val condition = LicenseKey.internalOrdering()
        val diff = comparator.compare(o1, o2)
        if (condition.not() && diff != 0) {
            return diff
        }
        // Uses the same inner-first rule and the same Int.MAX_VALUE default as
        // TicketOrderComparator.
        return compareValues(o1.tickets[request.keyOf()]?.first ?: Int.MAX_VALUE, o2.tickets[request.keyOf()]?.first ?: Int.MAX_VALUE)
    }
}

// Tells whether the named class can be loaded
private object ClassPresenceCheck : () -> Boolean {

    private const val className = ""

    /**
     * Class.forName succeeding means true, and any Exception it throws, such as
     * ClassNotFoundException, means false.
     */
    override fun invoke(): Boolean = try {
        Class.forName(className)
        true
    } catch (e: Exception) {
        false
    }
}
