package com.jetbrains.ls.floating.config

import com.jetbrains.ls.floating.license.LicenseTicketManager
import com.jetbrains.ls.responses.InfoMessage
import cylera.konfy.ConfigView
import cylera.konfy.provided

object FLSEmailConfig : ConfigView {
    val stats: Stats = Stats()
    val callHome: CallHome = CallHome()
    val smtp: SMTP = SMTP()

    class CallHome : ConfigView {
        val from: String? by provided("callhome.from")
        val recipients: String? by provided("callhome.recipients")

        // Only a non-blank sender turns call-home on; a missing or empty recipients value does not
        // disable it.
        val enabled: Boolean
            get() = !from.isNullOrBlank()
        val pop3: POP3 = POP3()

        class POP3 : ConfigView {
            val server: String? by provided("callhome.pop3.server")
            val user: String? by provided("callhome.pop3.user")
            val password: String? by provided("callhome.pop3.password")
            val port: String? by provided("callhome.pop3.server.port")
            // Plain connection unless explicitly set to true.
            val secure: Boolean by provided("callhome.pop3.secure", false)
            val sslTrust: String? by provided("callhome.pop3.ssl.trust")
        }
    }

    class SMTP : ConfigView {
        val server: String? by provided("smtp.server")
        val port: String? by provided("smtp.server.port")
        val username: String? by provided("smtp.server.username")
        val password: String? by provided("smtp.server.password")
        val sslTrust: String? by provided("smtp.ssl.trust")

        init {
            // Without an SMTP server, email reporting is off; tell the user how to configure it
            if (server == null) {
                // Runs when this object is first initialized, since smtp is built eagerly with it.
                // The wording switches to "Email reporting" when a reporting token is set,
                // otherwise "Reporting".
                LicenseTicketManager.getInfoMessages().add(
                    InfoMessage.info(
                        "SMTP connection is not configured. ${if (!FLSReportingConfig.token.isNullOrBlank()) "Email r" else "R"}eporting feature is disabled." +
                                "</br>Please adjust configuration as described in <a href=\"https://www.docs.example/help/license_server/detailed_server_usage_statistics.html\" target=\"_blank\">the instruction</a> to access the detailed usage statistics.",
                        false
                    )
                )
            }
        }
    }

    class Stats : ConfigView {
        /**
         * A sender address is always present because of the default; recipients may still be null.
         */
        val from: String by provided("stats.from", "no_reply@mailer.example")
        val recipients: String? by provided("stats.recipients")
    }
}
