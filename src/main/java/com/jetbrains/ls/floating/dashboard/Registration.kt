/*
 * Derives the base URL by cutting the path off the request URL and appending the context path.
 */
package com.jetbrains.ls.floating.dashboard

import kara.ActionContext
import kara.contextPath

fun ActionContext.serverURL() : String {
    return request.requestURL.toString().removeSuffix(request.requestURI).removeSuffix("/") + contextPath()
}
