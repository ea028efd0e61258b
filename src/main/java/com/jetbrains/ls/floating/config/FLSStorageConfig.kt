/*
 * Lazily resolves and creates the license server's storage directory on first use, then derives
 * the state file and stats folder from it.
 */
package com.jetbrains.ls.floating.config

import java.io.File

import cylera.konfy.ConfigView
import cylera.konfy.GlobalKonfy

object FLSStorageConfig : ConfigView {

  private val baseDirLazy = lazy {
    // Takes the GlobalKonfy key first, then the system property, then the user's home directory.
    val basePath = GlobalKonfy.tryGet<String>("jb.license-server.base-dir")
                   ?: System.getProperty("jb-license-server.base-dir")
                   ?: System.getProperty("user.home")

    File(basePath, ".jb-license-server").also(File::mkdirs)
  }

  private val serverStateFileLazy = lazy {
    File(baseDir, "server-state.json")
  }

  private val statsFolderLazy = lazy {
    File(baseDir, "stats").also(File::mkdirs)
  }

  internal val baseDir by baseDirLazy

  val serverStateFile by serverStateFileLazy

  val statsFolder by statsFolderLazy
}
