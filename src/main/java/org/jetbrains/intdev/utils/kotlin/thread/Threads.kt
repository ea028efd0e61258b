/*
 * Helpers for executors: a thread factory that numbers its threads, a wrapper that passes each
 * Runnable given to execute, submit or schedule through a catch-and-log step before the delegate
 * sees it, and a two-stage shutdown. ExpirableCache's shared updater is built with namedFactory
 * and wrapped by withExceptionLogger.
 */
package org.jetbrains.intdev.utils.kotlin.thread

import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.slf4j.LoggerFactory

/**
 * Threads named "<name>-<n>".
 */
fun namedFactory(name: String, daemon: Boolean = false): ThreadFactory {
    // Each factory has its own counter, and incrementAndGet makes the first thread "<name>-1".
    val counter = AtomicInteger()
    return ThreadFactory { runnable ->
        Thread(runnable, "$name-${counter.incrementAndGet()}").apply { isDaemon = daemon }
    }
}

/**
 * A scheduled executor whose tasks log what they throw instead of dying silently; a periodic task
 * keeps its schedule after a failure.
 */
class ExecutorServiceWrapperWithExceptionLogger(private val delegate: ScheduledExecutorService) : ScheduledExecutorService by delegate {
    /**
     * The exception is swallowed here, so a Future returned for such a task completes normally and
     * get never reports the failure.
     */
    private fun logging(task: Runnable) = Runnable {
        try {
            task.run()
        } catch (e: Throwable) {
            logger.error("Task failed", e)
        }
    }

    override fun execute(command: Runnable) = delegate.execute(logging(command))

    override fun submit(task: Runnable): Future<*> = delegate.submit(logging(task))

    override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
        delegate.schedule(logging(command), delay, unit)

    override fun scheduleAtFixedRate(command: Runnable, initialDelay: Long, period: Long, unit: TimeUnit): ScheduledFuture<*> =
        delegate.scheduleAtFixedRate(logging(command), initialDelay, period, unit)

    override fun scheduleWithFixedDelay(command: Runnable, initialDelay: Long, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
        delegate.scheduleWithFixedDelay(logging(command), initialDelay, delay, unit)

    /**
     * Members not overridden, such as submit(Callable), invokeAll and schedule(Callable), go
     * straight to the delegate without this logging.
     */
    private companion object {
        val logger = LoggerFactory.getLogger(ExecutorServiceWrapperWithExceptionLogger::class.java)
    }
}

fun ScheduledExecutorService.withExceptionLogger() = ExecutorServiceWrapperWithExceptionLogger(this)

/**
 * Lets running tasks finish for up to the timeout, then interrupts them.
 */
fun ExecutorService.shutdownGracefully(timeoutSeconds: Long = 30) {
    shutdown()
    // awaitTermination returns false when the timeout passes first, and shutdownNow then also
    // drops tasks still waiting in the queue.
    if (!awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) shutdownNow()
}
