package com.jetbrains.ls.floating.config

import java.io.File
import cylera.konfy.ConfigView
import cylera.konfy.GlobalKonfy

object FLSStorageConfig : ConfigView {
  // Config value first, then the system property, then the user's home directory
  private val baseDir: File by lazy {
    val baseDirFromConfig = GlobalKonfy.tryGet<String>("jb.license-server.base-dir")
    // A .jb-license-server subfolder is always appended, so the configured value names its parent.
    val baseDir = File(baseDirFromConfig ?: System.getProperty("jb-license-server.base-dir") ?: System.getProperty("user.home"), ".jb-license-server")
    baseDir.mkdirs()
    baseDir
  }

  val serverStateFile: File by lazy {
    baseDir.resolve("server-config.xml")
  }

  val statsFolder: File by lazy {
    // Created on first access, after baseDir has created its own folder.
    baseDir.resolve("stats").also(File::mkdirs)
  }
}
