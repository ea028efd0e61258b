/*
 * Places the upstream queue and server state files in a folder under the user's home, creating the
 * folder when these paths are initialized.
 */
package com.jetbrains.ls.floating.state

import java.io.File

private val baseDir = File(System.getProperty("user.home"), ".jb-license-server")

val upstreamLogFile = File(baseDir.also { it.mkdirs() }, "upstream.queue")

val serverStateFile = File(baseDir.also { it.mkdirs() }, "server-config.xml")

fun readState(): String = serverStateFile.readText()

fun writeState(text: String) {
  serverStateFile.writeText(text)
}
