/*
 * Renders the home page from session and server state on each GET. The dashboard message is read
 * and then removed before rendering, so it shows only once. When Server has no UID, the page
 * offers registration instead of the licence table. Otherwise each licence row links to its
 * product tickets and shows allocated seats out of available plus allocated.
 */
package com.jetbrains.ls.floating.dashboard

import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.floating.upstream.CallHome
import kara.Get
import kara.Request
import kotlin.html.a
import kotlin.html.div
import kotlin.html.p
import kotlin.html.span
import kotlin.html.table
import kotlin.html.tbody
import kotlin.html.td
import kotlin.html.th
import kotlin.html.thead
import kotlin.html.tr
import kotlin.html.bootstrap.action
import kotlin.html.bootstrap.highlight

/**
 * The home page: the dashboard message, the call-home error, the info messages, the registration,
 * and the licences with their seats.
 */
@Get("/")
class Dashboard : Request({
    val message = session.getAttribute(DASHBOARD_MESSAGE) as String?
    session.removeAttribute(DASHBOARD_MESSAGE)
    view {
        message?.let { div("alert alert-${highlight.success.name}") { +it } }
        CallHome.errorMessage?.let { div("alert alert-${highlight.danger.name}") { +it } }
        // toList renders from a snapshot rather than the shared list.
        Server.infoMessages.toList().forEach { div("alert alert-${it.level}") { +it.msg } }
        if (Server.serverUID.isEmpty()) {
            p { +"This server is not registered yet." }
            action(highlight.primary) {
                href = Register(null, null)
                +"Register"
            }
        } else {
            table {
                addClass("table table-hover")
                thead { tr { th { +"License" }; th { +"In use" } } }
                tbody {
                    Server.describeLicenses { license, code, version, available, allocated ->
                        tr {
                            td { a { href = ProductTickets(code, version); +license.display } }
                            // For example, 3 allocated and 7 available shows "3 of 10".
                            td { span("text-muted") { +"$allocated of ${available + allocated}" } }
                        }
                    }
                }
            }
        }
    }
})
