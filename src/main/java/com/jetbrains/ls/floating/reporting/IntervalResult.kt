package com.jetbrains.ls.floating.reporting

import org.joda.time.DateTime

/**
 * Usage within one saving interval starting at time: the peak of tickets in use and the tickets
 * handed out, by counter, and who used them from where.
 */
class IntervalResult(val time: DateTime) {
    val counters = HashMap<CounterKey, Int>()
    val obtained = HashMap<CounterKey, Int>()
    var usersAndIps = UsersAndIps()

    /**
     * Adds the usage counts of another interval: peaks combine as the larger, hand-outs as the sum.
     */
    fun addFromForUsage(other: IntervalResult): IntervalResult {
        other.counters.forEach { (key, value) -> counters.merge(key, value, ::maxOf) }
        other.obtained.forEach { (key, value) -> obtained.merge(key, value, Int::plus) }
        return this
    }

    /**
     * Adds the usage counts and the users and addresses of another interval.
     */
    fun addFrom(other: IntervalResult): IntervalResult {
        addFromForUsage(other)
        usersAndIps.addFrom(other.usersAndIps)
        return this
    }
}
