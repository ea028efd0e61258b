/*
 * Exposes license-server settings as read-only properties in account, server and bundle sections,
 * each backed by a delegate from a private factory function. Every factory passes a key name, a
 * default, a converter and a value type to ConfigProvider.PropertyProvider, along with the view's
 * provider. Most server and bundle keys default to null, while the account URL has a fixed
 * default.
 */
package com.jetbrains.ls.floating.config

import cylera.konfy.ConfigView
import cylera.konfy.provider.ConfigProvider

object FLSBaseConfig : ConfigView {

  /**
   * Built by a plain top-level function rather than an extension, so it reads through
   * FLSBaseConfig's own provider, and it passes no default.
   */
  val buildnumber : String by buildNumberProvider()

  val account = Account()

  val server = Server()

  val bundle = Bundle()

  class Account : ConfigView {
    val url: String by urlProvider()
  }

  class Server : ConfigView {
    // Optional
    val listen: String? by listenProvider()
    // Optional
    val port: Int? by portProvider()

    val url: String? get() {
      val listen = listen ?: return null
      val port = port ?: return null
      return "http://$listen:$port"
    }

    val baseUrl: String? by baseUrlProvider()
  }

  class Bundle : ConfigView {
    // Optional
    val logsDir: String? by logsDirProvider()
    // Optional
    val serviceConfDir: String? by serviceConfDirProvider()
  }
}

/**
 * Pairs a key name with its default, and the default's type fixes T, which is why the factories
 * below cast null explicitly.
 */
internal data class LocalPropertyInfo<T>(
  val name: String,
  val default: T,
  val numbers: IntRange? = null
)

private fun buildNumberProvider(): ConfigProvider.PropertyProvider<String, String> {
  val name = "dallalio.buildnumber"

  return ConfigProvider.PropertyProvider(
    FLSBaseConfig.provider,
    name,
    null,
    buildNumberConverter,
    String::class,
  )
}

/**
 * As an extension on ConfigView, the delegate uses the receiving section's provider, with a fixed
 * account address as the default.
 */
private fun ConfigView.urlProvider(): ConfigProvider.PropertyProvider<String, String> {
  val info = LocalPropertyInfo("dallalio.profile.url", "https://account.example")

  return ConfigProvider.PropertyProvider(
    provider,
    info.name,
    info.default,
    accountUrlConverter,
    String::class,
  )
}

private fun ConfigView.portProvider(): ConfigProvider.PropertyProvider<Int?, Int> {
  // Casting null to Int? makes the default nullable, matching the delegate's Int? value type.
  val info = LocalPropertyInfo("port", null as Int?)

  return ConfigProvider.PropertyProvider(
    provider,
    info.name,
    info.default,
    portConverter,
    Int::class,
  )
}

private fun ConfigView.baseUrlProvider(): ConfigProvider.PropertyProvider<String?, String> {
  val info = LocalPropertyInfo("base-url", null as String?)

  return ConfigProvider.PropertyProvider(
    provider,
    info.name,
    info.default,
    baseUrlConverter,
    String::class,
  )
}

private fun ConfigView.listenProvider(): ConfigProvider.PropertyProvider<String?, String> {
  val info = LocalPropertyInfo("listen", null as String?)

  return ConfigProvider.PropertyProvider(
    provider,
    info.name,
    info.default,
    listenConverter,
    String::class,
  )
}

private fun ConfigView.logsDirProvider(): ConfigProvider.PropertyProvider<String?, String> {
  val info = LocalPropertyInfo("logs-dir", null as String?)

  return ConfigProvider.PropertyProvider(
    provider,
    info.name,
    info.default,
    logsDirConverter,
    String::class,
  )
}

private fun ConfigView.serviceConfDirProvider(): ConfigProvider.PropertyProvider<String?, String> {
  val info = LocalPropertyInfo("service-conf-folder", null as String?)

  return ConfigProvider.PropertyProvider(
    provider,
    info.name,
    info.default,
    serviceConfDirConverter,
    String::class,
  )
}

/**
 * Each converter returns its input unchanged, so values reach callers as the provider supplies
 * them.
 */
private val accountUrlConverter: (String) -> String = { it }
private val listenConverter: (String?) -> String? = { it }
private val portConverter: (Int?) -> Int? = { it }
private val baseUrlConverter: (String?) -> String? = { it }
private val logsDirConverter: (String?) -> String? = { it }
private val serviceConfDirConverter: (String?) -> String? = { it }
private val buildNumberConverter: (String) -> String = { it }
