/*
 * Runs a stalled-ticket check on one background thread for the life of the application context,
 * starting it on creation and stopping it on destruction.
 */
package com.jetbrains.ls.floating.state

import com.jetbrains.ls.floating.rpc.ProlongTicketRequestHandler
import kara.ApplicationContext
import kara.ApplicationContextMonitor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object StallTicketRemover : ApplicationContextMonitor {
  private val executor = Executors.newSingleThreadScheduledExecutor()
  override fun created(context: ApplicationContext) {
    val ticketValidity = ProlongTicketRequestHandler().calculateNextValidationPeriod()
    // The period is computed once at creation; the first check runs one period after start, and
    // each later check runs one period after the previous one ends.
    executor.scheduleWithFixedDelay({
                                      Server.checkStalledTickets(ticketValidity.toInt())
                                    }, ticketValidity, ticketValidity, TimeUnit.MILLISECONDS)
  }
  override fun destroyed(context: ApplicationContext) {
    executor.shutdown()
  }
}
