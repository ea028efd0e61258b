package com.jetbrains.ls.floating

import com.jetbrains.ls.floating.access.AccessConfig
import com.jetbrains.ls.floating.config.FLSBaseConfig
import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.floating.state.StallTicketRemover
import com.jetbrains.ls.floating.upstream.CallHome
import com.jetbrains.ls.floating.upstream.LogQueue
import cylera.konfy.GlobalKonfy
import java.io.File
import kara.Application
import kara.ApplicationContextMonitor

/**
 * The web application that the Kara config names. The access rules are read from the file that the
 * "access.config" setting names; a file that cannot be read leaves the rules as they are.
 */
object LSApplication : Application() {
    init {
        GlobalKonfy.tryGet<String>("access.config")?.let {
            try {
                AccessConfig.configPath = File(it).toURI().toURL()
            } catch (e: Throwable) {
                Server.logger.error("The access config $it cannot be read", e)
            }
        }
    }

    val accountUrl: String
        get() = FLSBaseConfig.account.url

    val build: String
        get() = GlobalKonfy.tryGet<String>("dallalio.buildnumber") ?: "dev"

    override val monitors: List<ApplicationContextMonitor>
        get() = listOf(LogQueue, StallTicketRemover, CallHome)
}
