/*
 * Answers GET /health with plain text OK, with no authorization step.
 */
package com.jetbrains.ls.floating.dashboard

import kara.Get
import kara.Request
import kara.TextResult

@Get("/health")
class Health : Request({
    TextResult("OK")
})
