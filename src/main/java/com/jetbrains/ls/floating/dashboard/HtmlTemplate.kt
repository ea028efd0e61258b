/*
 * Shared dashboard helpers: view wraps page content in LayoutTemplate, and the link builders point
 * at the account site for this server's UID.
 */
package com.jetbrains.ls.floating.dashboard

import com.jetbrains.ls.floating.LSApplication
import com.jetbrains.ls.floating.state.Server
import kara.ActionContext
import kara.HtmlTemplateView
import kara.link
import kotlin.html.HtmlBodyTag
import kotlin.html.Link

fun view(content: HtmlBodyTag.() -> Unit): HtmlTemplateView<LayoutTemplate> =
    HtmlTemplateView(LayoutTemplate()) {
        content { content() }
    }

fun serverJBALink(): Link =
    link("${LSApplication.accountUrl}/server?uid=${Server.serverUID}")

/**
 * The server URL comes from the current request's ActionContext, so the wizard can send users back
 * to this server's /force-call-home.
 */
fun serverLicensesWizardLink(): String =
    "${LSApplication.accountUrl}/server-wizard?uid=${Server.serverUID}&serverUrl=${ActionContext.current().serverURL()}/force-call-home"
