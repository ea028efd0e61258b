/*
 * Reads email settings through delegated properties, each bound to a configuration key with a
 * default value and an identity conversion. The object builds one view apiece for usage
 * statistics, call-home and SMTP when it is first accessed, so their constructors run at that
 * moment. Call-home nests separate POP3 and IMAP mailbox settings under its own key prefix. Only
 * the SMTP view acts on its values: when no server is set, it adds an info message to the shared
 * list in Server, and the wording depends on the reporting token in FLSReportingConfig.
 */
package com.jetbrains.ls.floating.config

import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.responses.InfoMessage
import cylera.konfy.ConfigView
import cylera.konfy.provider.ConfigProvider

object FLSEmailConfig : ConfigView {
  val stats = Stats()

  class Stats : ConfigView {
    // A missing key falls back to a fixed sender, while recipients defaults to null.
    val from: String by ConfigProvider.PropertyProvider(provider, "stats.from", "no_reply@mailer.example", { it }, String::class)
    val recipients: String? by ConfigProvider.PropertyProvider(provider, "stats.recipients", null, { it }, String::class)
  }

  val callHome = CallHome()

  class CallHome : ConfigView {
    val from: String? by ConfigProvider.PropertyProvider(provider, "callhome.from", null, { it }, String::class)
    val recipients: String? by ConfigProvider.PropertyProvider(provider, "callhome.recipients", null, { it }, String::class)
    val pop3 = POP3()

    class POP3 : ConfigView {
      val server: String? by ConfigProvider.PropertyProvider(provider, "callhome.pop3.server", null, { it }, String::class)
      val user: String? by ConfigProvider.PropertyProvider(provider, "callhome.pop3.user", null, { it }, String::class)
      val password: String? by ConfigProvider.PropertyProvider(provider, "callhome.pop3.password", null, { it }, String::class)
      // Ports stay as strings and are not parsed here, so a non-numeric value passes through
      // unchecked.
      val port: String? by ConfigProvider.PropertyProvider(provider, "callhome.pop3.server.port", null, { it }, String::class)
      // The flag is read as a Boolean and is false when the key is absent.
      val secure: Boolean by ConfigProvider.PropertyProvider(provider, "callhome.pop3.secure", false, { it }, Boolean::class)
      val sslTrust: String? by ConfigProvider.PropertyProvider(provider, "callhome.pop3.ssl.trust", null, { it }, String::class)
    }

    val imap = IMAP()

    class IMAP : ConfigView {
      val server: String? by ConfigProvider.PropertyProvider(provider, "callhome.imap.server", null, { it }, String::class)
      val user: String? by ConfigProvider.PropertyProvider(provider, "callhome.imap.user", null, { it }, String::class)
      val password: String? by ConfigProvider.PropertyProvider(provider, "callhome.imap.password", null, { it }, String::class)
      val port: String? by ConfigProvider.PropertyProvider(provider, "callhome.imap.server.port", null, { it }, String::class)
      val secure: Boolean by ConfigProvider.PropertyProvider(provider, "callhome.imap.secure", false, { it }, Boolean::class)
      val sslTrust: String? by ConfigProvider.PropertyProvider(provider, "callhome.imap.ssl.trust", null, { it }, String::class)
    }

    // Only the sender decides this: null, an empty string or whitespace such as "  " gives false,
    // and recipients and mailbox settings are ignored.
    val enabled: Boolean
      get() = !from.isNullOrBlank()
  }

  /**
   * Built once during object initialisation, so its init check runs only once for the life of the
   * object.
   */
  val smtp = SMTP()

  class SMTP : ConfigView {
    val server: String? by ConfigProvider.PropertyProvider(provider, "smtp.server", null, { it }, String::class)
    val port: String? by ConfigProvider.PropertyProvider(provider, "smtp.server.port", null, { it }, String::class)
    val username: String? by ConfigProvider.PropertyProvider(provider, "smtp.server.username", null, { it }, String::class)
    val password: String? by ConfigProvider.PropertyProvider(provider, "smtp.server.password", null, { it }, String::class)
    val sslTrust: String? by ConfigProvider.PropertyProvider(provider, "smtp.ssl.trust", null, { it }, String::class)

    init {
      // Only null counts as unconfigured, so a blank server string adds no message. A null or
      // blank token gives "Reporting feature is disabled", and any other token gives "Email
      // reporting feature is disabled".
      if (server == null) {
        // Without a reporting token only the reporting feature is mentioned, otherwise email reporting
        Server.infoMessages += InfoMessage.info("SMTP connection is not configured. " +
                                                        (if (FLSReportingConfig.token.isNullOrBlank()) "R" else "Email r") +
                                                        "eporting feature is disabled.</br>Please adjust configuration as described in <a href=\"https://docs.example/help/license_server/detailed_server_usage_statistics.html\" target=\"_blank\">the instruction</a> to access the detailed usage statistics.",
                                                        false)
      }
    }
  }
}
