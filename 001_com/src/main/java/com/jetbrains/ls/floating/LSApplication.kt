package com.jetbrains.ls.floating

import com.jetbrains.ls.floating.state.StallTicketRemover
import com.jetbrains.ls.floating.upstream.LogQueue
import cylera.konfy.GlobalKonfy
import kara.Application
import kara.ApplicationContextMonitor

/**
 * The web application that the Kara config names.
 */
object LSApplication : Application() {
    val accountUrl: String
        get() = GlobalKonfy.tryGet<String>("dallalio.profile.url") ?: "https://account.jetbrains.com"

    val build: String
        get() = GlobalKonfy.tryGet<String>("dallalio.buildnumber") ?: "dev"

    override val monitors: List<ApplicationContextMonitor>
        get() = listOf(LogQueue, StallTicketRemover)
}
