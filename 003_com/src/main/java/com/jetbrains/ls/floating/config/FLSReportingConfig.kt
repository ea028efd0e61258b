package com.jetbrains.ls.floating.config

import cylera.konfy.ConfigView
import cylera.konfy.provided

object FLSReportingConfig : ConfigView {
  val token: String? by provided("reporting.token")
  /**
   * Both intervals are in minutes and default to 60; a non-numeric value fails in toInt.
   */
  val saveInterval: Int by provided("reporting.save.interval.minutes", 60) { it.toInt() }
  val uploadInterval: Int by provided("reporting.upload.interval.minutes", 60) { it.toInt() }
  val fileNameFormat: String by provided("reporting.fileName.format", "dd-HH")
}
