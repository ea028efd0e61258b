package com.jetbrains.ls.floating.config

import cylera.konfy.ConfigView
import cylera.konfy.provided

object FLSBaseConfig : ConfigView {
  /**
   * The build number has no default, unlike the account URL below.
   */
  val buildnumber: String by provided("dallalio.buildnumber")

  val account = Account()
  val server = Server()
  val bundle = Bundle()

  class Account : ConfigView {
    val url: String by provided("dallalio.profile.url", "https://account.jetbrains.com")
  }

  class Server : ConfigView {
    val listen: String? by provided("listen")
    val port: Int? by provided("port")
    val baseUrl: String? by provided("base-url")

    // Only available when both the listen address and the port are configured
    val url: String?
      get() {
        val listen = listen ?: return null
        val port = port ?: return null
        return "http://$listen:$port"
      }
  }

  class Bundle : ConfigView {
    val logsDir: String? by provided("logs-dir")
    val serviceConfDir: String? by provided("service-conf-folder")
  }
}
