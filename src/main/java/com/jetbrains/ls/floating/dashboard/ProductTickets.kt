/*
 * Renders, behind authorization, a page of the tickets issued for one product code and optional
 * version. It reads the usage counter, ticket list and license from Server, then shows a usage
 * header, a table of tickets and a button to the license wizard for this code.
 */
package com.jetbrains.ls.floating.dashboard

import com.jetbrains.ls.floating.state.Counter
import com.jetbrains.ls.floating.state.Server
import kara.Get
import kara.Request
import kara.link
import kotlin.html.a
import kotlin.html.div
import kotlin.html.span
import kotlin.html.table
import kotlin.html.tbody
import kotlin.html.td
import kotlin.html.th
import kotlin.html.thead
import kotlin.html.tr
import kotlin.html.bootstrap.action
import kotlin.html.bootstrap.highlight
import kotlin.html.bootstrap.pullRight
import kotlin.html.px
import org.joda.time.format.DateTimeFormat

@Get(route = "/tickets/:code")
class ProductTickets(val code: String, val version: Int?) : Request ({
  authorize(this) {
    view {

      // Without a stored counter a zero counter is used, so the page shows "0 of 0" and "Add
      // Licenses".
      val counter = Server.counter(code, version) ?: Counter(0, 0)
      val tickets = Server.listTickets(code, version)

      div("row") {
        div("col-sm-6") {
          // The header only appears when a license is found.
          Server.findLicense(code, version)?.let { license ->
            span("lead") { +license.display }
            // The total is available plus allocated: 3 allocated and 2 available gives "3 of 5".
            span("text-muted") { +(" (" + counter.allocated + " of " + (counter.available + counter.allocated) + " licenses currently in use)") }
          }
        }

        div("col-sm-6") {
          div {
            pullRight()
            a {
              href = Dashboard()
              +"Back to Dashboard"
            }
          }
        }
      }

      table {
        style {
          marginTop = 25.px
          marginBottom = 25.px
        }
        addClass("table table-hover table-condensed")
        thead {
          tr {
            th { +"User" }
            th { +"IP" }
            th { +"Issued" }
            th { +"Last Seen" }
          }
        }
        tbody {
          // One short date-time formatter serves every row.
          val formatter = DateTimeFormat.shortDateTime()
          tickets.forEach { ticket ->
            tr {
              td { +ticket.userId }
              td { +ticket.ip }
              td { +formatter.print(ticket.issued) }
              td { +formatter.print(ticket.checked) }
            }
          }
        }
      }


      action(highlight.primary) {
        this.href = link(serverLicensesWizardLink() + "&item=" + code)
        // No free licenses left means "Add Licenses".
        if (counter.available == 0) {
          +"Add Licenses"
        } else {
          +"Manage Licenses"
        }
      }
    }
  }
})
