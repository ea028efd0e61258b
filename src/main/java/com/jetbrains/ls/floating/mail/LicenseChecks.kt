/*
 * Builds the JavaMail session for licence warnings from FLSEmailConfig, or returns null when mail
 * cannot go out.
 */
package com.jetbrains.ls.floating.mail

import com.jetbrains.ls.floating.config.FLSEmailConfig
import java.util.Properties
import javax.mail.Authenticator
import javax.mail.PasswordAuthentication
import javax.mail.Session

object LicenseChecks {
    /**
     * The SMTP session of the e-mail settings, or null when no SMTP server or recipient is set.
     */
    fun mailSettings(): Session? {
        val smtp = FLSEmailConfig.smtp
        val server = smtp.server ?: return null
        // Without statistics recipients there is no one to mail, so no session is built.
        if (FLSEmailConfig.stats.recipients.isNullOrBlank()) return null
        val properties = Properties().apply {
            put("mail.smtp.host", server)
            smtp.port?.let { put("mail.smtp.port", it) }
            smtp.sslTrust?.let { put("mail.smtp.ssl.trust", it) }
            // Authentication is on only when a username is set, and the password then defaults to
            // empty.
            put("mail.smtp.auth", (smtp.username != null).toString())
        }
        // Without a username the session gets no authenticator.
        val username = smtp.username ?: return Session.getInstance(properties)
        return Session.getInstance(properties, object : Authenticator() {
            override fun getPasswordAuthentication() = PasswordAuthentication(username, smtp.password.orEmpty())
        })
    }
}
