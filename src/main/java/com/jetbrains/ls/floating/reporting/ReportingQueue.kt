package com.jetbrains.ls.floating.reporting

import com.jetbrains.ls.floating.config.FLSReportingConfig
import com.jetbrains.ls.floating.state.Ticket
import com.jetbrains.ls.requests.AbstractRequest
import com.jetbrains.ls.responses.FloatingServerStateResponse
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.jetbrains.intdev.utils.kotlin.thread.namedFactory
import org.jetbrains.intdev.utils.kotlin.thread.withExceptionLogger
import org.joda.time.DateTime

/**
 * Something that happened to the tickets.
 */
sealed class ReportingAction {
    abstract fun applyTo(inUse: MutableMap<CounterKey, Int>, result: IntervalResult)
}

class ObtainTicketAction(private val ticket: Ticket, private val request: AbstractRequest<*>) : ReportingAction() {
    override fun applyTo(inUse: MutableMap<CounterKey, Int>, result: IntervalResult) {
        val keys = ticket.usage.keys.map { ProductCounterKey(it) }
        // a ticket obtained again by its machine is counted once
        if (ticket.count == 1) keys.forEach { inUse.merge(it, 1, Int::plus) }
        keys.forEach { result.obtained.merge(it, 1, Int::plus) }
        result.usersAndIps.apply(request.userName ?: ticket.userId, request.ip ?: ticket.ip, keys)
    }
}

class ServerReleaseTicketAction(private val ticket: Ticket) : ReportingAction() {
    override fun applyTo(inUse: MutableMap<CounterKey, Int>, result: IntervalResult) {
        ticket.usage.keys.forEach { inUse.computeIfPresent(ProductCounterKey(it)) { _, count -> (count - 1).takeIf { it > 0 } } }
    }
}

class ServerResetAction(@Suppress("unused") private val state: FloatingServerStateResponse) : ReportingAction() {
    override fun applyTo(inUse: MutableMap<CounterKey, Int>, result: IntervalResult) = inUse.clear()
}

/**
 * Collects ticket actions into the current interval's result; when the saving interval is over,
 * the result is saved and a new interval begins.
 */
object ReportingQueue {
    private val inUse = HashMap<CounterKey, Int>()
    private var current = IntervalResult(DateTime.now())
    private val saver by lazy {
        Executors.newSingleThreadScheduledExecutor(namedFactory("reporting-queue", true)).withExceptionLogger().also {
            val minutes = FLSReportingConfig.saveInterval.toLong()
            it.scheduleWithFixedDelay({ ResultStorage.saveResults(next()) }, minutes, minutes, TimeUnit.MINUTES)
        }
    }

    @Synchronized
    fun report(action: ReportingAction) {
        saver
        action.applyTo(inUse, current)
        inUse.forEach { (key, count) -> current.counters.merge(key, count, ::maxOf) }
    }

    /**
     * The interval's result; the next interval starts with the tickets still in use.
     */
    @Synchronized
    fun next(): IntervalResult = current.also {
        current = IntervalResult(DateTime.now())
        current.counters.putAll(inUse)
    }
}
