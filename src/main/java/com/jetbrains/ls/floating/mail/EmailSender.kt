package com.jetbrains.ls.floating.mail

import com.jetbrains.ls.floating.config.FLSEmailConfig
import dallalio.utils.pluralize
import javax.mail.Message
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/**
 * Warns the statistics recipients that a licence is running out.
 */
object EmailSender {
    fun buildMessage(signature: String, licensesLeft: Int): String =
        "$signature: only $licensesLeft ${"license".pluralize(licensesLeft)} left."

    /**
     * Sends the warning over the SMTP server of the e-mail settings; a malformed address is refused
     * with an AddressException.
     */
    fun sendEmail(product: String, signature: String, licensesLeft: Int) {
        val session = LicenseChecks.mailSettings() ?: error("SMTP connection is not configured")
        val message = MimeMessage(session).apply {
            setFrom(InternetAddress(FLSEmailConfig.stats.from, true))
            setRecipients(Message.RecipientType.TO, InternetAddress.parse(FLSEmailConfig.stats.recipients, true))
            subject = "Licenses of $product are running out"
            setText(buildMessage(signature, licensesLeft))
        }
        Transport.send(message)
    }
}
