/*
 * Exposes the reporting settings as config properties, each built by a private factory that pairs
 * a key and a default from LocalPropertyInfo with a converter. The two interval properties pass
 * their value through intConverter, so an out-of-range setting quietly becomes the default instead
 * of failing. The token and the file-name format pass through unchanged.
 */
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
  /**
   * A Joda-Time pattern applied to an interval's start time; ResultStorage uses it both as the
   * stored file name and as the prefix its lookups match. For example, "dd-HH" names an interval
   * starting on the 5th at 14:00 "05-14".
   */
  val fileNameFormat: String by fileNameFormatProvider()
}

private fun tokenProvider() : ConfigProvider.PropertyProvider<String?, String> {
  // The token is optional and defaults to null.
  val info = LocalPropertyInfo("reporting.token", null as String?)

  return ConfigProvider.PropertyProvider(
    FLSReportingConfig.provider,
    info.name,
    info.default,
    tokenConverter,
    String::class
  )
}

private fun uploadIntervalProvider() : ConfigProvider.PropertyProvider<Int, Int> {
  // Accepts 1..60 minutes; e.g. 0 or 90 is replaced by the default of 60 in intConverter.
  val info = LocalPropertyInfo("reporting.upload.interval.minutes", 60, 1..60)

  return ConfigProvider.PropertyProvider(
    FLSReportingConfig.provider,
    info.name,
    info.default,
    intConverter(info.numbers ?: error("Should be provided"), info.default),
    Int::class
  )
}

private fun saveIntervalProvider() : ConfigProvider.PropertyProvider<Int, Int> {
  // Same range and default as the upload interval, so 0 or 90 also falls back to 60 here.
  val info = LocalPropertyInfo("reporting.save.interval.minutes", 60, 1..60)

  return ConfigProvider.PropertyProvider(
    FLSReportingConfig.provider,
    info.name,
    info.default,
    intConverter(info.numbers ?: error("Should be provided"), info.default),
    Int::class
  )
}

private fun fileNameFormatProvider() : ConfigProvider.PropertyProvider<String, String> {
  val info = LocalPropertyInfo("reporting.fileName.format", "dd-HH")

  return ConfigProvider.PropertyProvider(
    FLSReportingConfig.provider,
    info.name,
    info.default,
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
