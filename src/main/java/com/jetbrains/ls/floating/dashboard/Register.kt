/*
 * Serves the dashboard's /register page, which works in two steps. On a first visit with no uid,
 * it shows a link to the account site's server-registration page, passing this request's URL so
 * the site can call back. On that callback, the uid and signature are checked with
 * RpcUtil.verifySignature, the uid is stored as the server's id, CallHome is scheduled, and the
 * user is redirected to the dashboard with a message.
 */
package com.jetbrains.ls.floating.dashboard

import com.jetbrains.ls.JBAPublicKeys
import com.jetbrains.ls.floating.LSApplication
import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.floating.upstream.CallHome
import com.jetbrains.ls.util.RpcUtil
import kara.Get
import kara.Request
import kara.link
import kotlin.html.br
import kotlin.html.div
import kotlin.html.p
import kotlin.html.bootstrap.action
import kotlin.html.bootstrap.highlight

@Get("/register")
class Register(
    val uid: String?,
    val signature: String?
) : Request({
    /**
     * A missing uid means a first visit, not the registration callback.
     */
    if (uid == null) {
        // A non-empty serverUID means the server is already registered, so offering a reset
        // requires authorization first.
        if (Server.serverUID.isNotEmpty()) {
            authorize {
                view {
                    div("alert alert-${highlight.danger.name}") {
                        +"This server is already registered."
                        br()
                        +"Are you sure you want to reset the server?"
                    }
                    action(highlight.primary) {
                        href = link("${LSApplication.accountUrl}/server-registration?url=${request.requestURL}")
                        +"Proceed"
                    }
                }
            }
        } else {
            view {
                p {
                    +"Please register this server installation with JetBrains."
                    br()
                    +"You'll be asked to log in with admin account of your organization."
                }
                action(highlight.primary) {
                    href = link("${LSApplication.accountUrl}/server-registration?url=${request.requestURL}")
                    +"Register server"
                }
            }
        }
    } else {
        // A missing signature is passed on as an empty string.
        RpcUtil.verifySignature(uid, signature ?: "", JBAPublicKeys.createVerifyingSignature())
        Server.serverUID = uid
        CallHome.schedule(0L)
        setDashboardMessage("Your server have been successfully registered.")
        redirect(Dashboard())
    }
})
