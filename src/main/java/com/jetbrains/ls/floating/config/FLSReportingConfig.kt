package com.jetbrains.ls.floating.config

import cylera.konfy.ConfigView
import cylera.konfy.provider.ConfigProvider

object FLSReportingConfig : ConfigView {
  val token: String? by tokenProvider()
  /**
   * Both intervals are in minutes and are kept within 1..60.
   */
  val saveInterval: Int by saveIntervalProvider()
  val uploadInterval: Int by uploadIntervalProvider()
  val fileNameFormat: String by fileNameFormatProvider()
}

private fun tokenProvider() : ConfigProvider.PropertyProvider<String?, String> {
  // The token is optional and defaults to null.
  val name = LocalPropertyInfo("reporting.token", null as String?)

  return ConfigProvider.PropertyProvider(
    FLSReportingConfig.provider,
    name.name,
    name.getDefault,
    tokenConverter,
    String::class
  )
}

private fun uploadIntervalProvider() : ConfigProvider.PropertyProvider<Int, Int> {
  // Accepts 1..60 minutes; e.g. 0 or 90 is replaced by the default of 60 in intConverter.
  val name = LocalPropertyInfo("reporting.upload.interval.minutes", 60, 1..60)

  return ConfigProvider.PropertyProvider(
    FLSReportingConfig.provider,
    name.name,
    name.getDefault,
    intConverter(name.numbers ?: error("Should be provided"), name.getDefault),
    Int::class
  )
}

private fun saveIntervalProvider() : ConfigProvider.PropertyProvider<Int, Int> {
  val name = LocalPropertyInfo("reporting.save.interval.minutes", 60, 1..60)

  return ConfigProvider.PropertyProvider(
    FLSReportingConfig.provider,
    name.name,
    name.getDefault,
    intConverter(name.numbers ?: error("Should be provided"), name.getDefault),
    Int::class
  )
}

private fun fileNameFormatProvider() : ConfigProvider.PropertyProvider<String, String> {
  val name = LocalPropertyInfo("reporting.fileName.format", "dd-HH")

  return ConfigProvider.PropertyProvider(
    FLSReportingConfig.provider,
    name.name,
    name.getDefault,
    fileNameFormatConverter,
    String::class
  )
}

private val tokenConverter: (String?) -> String? = { it }
private val fileNameFormatConverter: (String) -> String = { it }

// Values outside the range fall back to the default
private fun intConverter(range: IntRange, default: Int): (Int) -> Int = {
  if (it in range) it else default
}
