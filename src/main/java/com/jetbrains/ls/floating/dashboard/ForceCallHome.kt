/*
 * Handles authorized GET /force-call-home: schedules CallHome with 0, then redirects to the
 * dashboard.
 */
package com.jetbrains.ls.floating.dashboard

import com.jetbrains.ls.floating.upstream.CallHome
import kara.Get
import kara.Request

@Get("/force-call-home")
class ForceCallHome : Request({
    authorize {
        CallHome.schedule(0)
        redirect(Dashboard())
    }
})
