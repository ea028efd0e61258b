/*
 * Guards dashboard actions with HTTP Basic sign-in that the servlet session remembers. Once the
 * session holds a user id, the page runs directly. Otherwise the header's login and password go to
 * the account service, and the returned id is stored for later requests. Every failure answers 401
 * with a Basic challenge.
 */
package com.jetbrains.ls.floating.dashboard

import com.jetbrains.ls.responses.ResponseCode
import com.jetbrains.ls.util.RpcUtil
import javax.servlet.http.HttpServletResponse
import kara.ActionContext
import kara.ActionResult
import org.apache.commons.codec.binary.Base64

internal const val DASHBOARD_MESSAGE = "dashboardMessage"
private const val SIGNED_IN_USER = "signedInUser"

/**
 * Runs the page for a signed-in session; otherwise signs in with the credentials of the request's
 * Basic authorization, checked by the account service.
 */
fun ActionContext.authorize(body: ActionContext.() -> ActionResult): ActionResult {
    if (session.getAttribute(SIGNED_IN_USER) != null) return body()
    val credentials = request.getHeader("Authorization")
        ?.takeIf { it.startsWith("Basic ", ignoreCase = true) }
        ?.let { String(Base64.decodeBase64(it.substring(6).trim()), Charsets.UTF_8) }
        ?: return signInRequired("Please sign in with your account")
    // Splits at the first colon only, so "bob:a:b" gives password "a:b", and text with no colon
    // gives an empty password.
    val (login, password) = credentials.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    val answer = try {
        RpcUtil.authenticateUser(login, password)
    } catch (e: Exception) {
        return signInRequired("The account service cannot be reached: ${e.message}")
    }
    if (answer.responseCode != ResponseCode.OK) return signInRequired(answer.message ?: "Sign-in refused")
    session.setAttribute(SIGNED_IN_USER, answer.userId)
    return body()
}

/**
 * The extension and this plain function would share one JVM signature, so this one is renamed to
 * avoid the clash.
 */
@JvmName("authorizeContext")
fun authorize(context: ActionContext, body: ActionContext.() -> ActionResult): ActionResult = context.authorize(body)

private fun signInRequired(message: String) = object : ActionResult {
    override fun writeResponse(response: HttpServletResponse) {
        // The challenge makes browsers prompt for credentials and send them as UTF-8.
        response.setHeader("WWW-Authenticate", "Basic realm=\"License Server\", charset=\"UTF-8\"")
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, message)
    }
}

/**
 * Shown once on the next dashboard page of this session.
 */
fun ActionContext.setDashboardMessage(message: String) {
    session.setAttribute(DASHBOARD_MESSAGE, message)
}
