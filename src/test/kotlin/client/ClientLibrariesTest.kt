/*
 * Exercises the account and licensing client classes against the shared TestServer: configuration
 * lookups, remote calls that the server refuses, a sign-in, local machine facts and an RSA round
 * trip. The expected URLs and the login come from TestServer. These assertions therefore hold only
 * while the client configuration points at that server's port. Two groups of classes, the account
 * util classes and the licensing client classes, are called side by side, and several checks
 * require both to give the same answer.
 */
package client

import com.jetbrains.account.util.AccountServiceConfig
import com.jetbrains.account.util.ClientInfo
import com.jetbrains.account.util.LicenseApi
import com.jetbrains.account.util.RsaChunkEncoder
import com.jetbrains.licensing.client.CustomBaseEncoder
import com.jetbrains.licensing.client.LicenseClient
import com.jetbrains.ls.responses.ResponseCode
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import support.TestServer

class ClientLibrariesTest {
    /**
     * Holds the running account service; the expected URLs below are built from its port.
     */
    private val account = TestServer.account

    @Test
    fun `the account configuration is read from the account service`() {
        assertEquals("http://127.0.0.1:${account.port}/auth", AccountServiceConfig.getAuthUrl())
        assertEquals("http://127.0.0.1:${account.port}", AccountServiceConfig.getLicenseUrl())
        assertTrue(AccountServiceConfig.isLicensed())
        assertEquals("license-server", AccountServiceConfig.getOAuthPreferences().clientId)
        assertEquals("account", AccountServiceConfig.getOAuthPreferences().providers.single().name)
        // The sign-up URL is not available from this server, so the lookup must fail with
        // IOException rather than return a value.
        assertThrows<IOException> { AccountServiceConfig.getSignUpUrl() }

        // An oauth element with every field except providers; parsing it checks that a missing
        // providers list becomes an empty list, not an error.
        val withoutProviders = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse("<oauth><clientId>c</clientId><scope>s</scope><tokenEndpoint>t</tokenEndpoint><authEndpoint>a</authEndpoint></oauth>".byteInputStream())
            .documentElement.childNodes
        assertEquals(emptyList<Any>(), com.jetbrains.account.util.OAuthConfig.parse(withoutProviders).providers)
        // Both OAuthConfig parsers must agree on this case.
        assertEquals(emptyList<Any>(), com.jetbrains.licensing.client.OAuthConfig.parse(withoutProviders).providers)
    }

    @Test
    fun `account calls reach the account service and end at its refusal`() {
        // Each call reaches the service and is refused, and each refusal must surface as an
        // IOException whose message holds the 'Remote call failed' text checked below.
        val refusals = listOf(
            assertThrows<IOException> { LicenseApi.ping("ZQA") },
            assertThrows<IOException> { LicenseApi.obtainLicense("ZQA", "quote", 1, "agreement", 0L) },
            assertThrows<IOException> { LicenseClient.ping("ZQA") },
            assertThrows<IOException> { LicenseClient.obtainTrial("ZQA", "a@example.org", 1, "fp", 0L, listOf("ide.tips")) }
        )
        refusals.forEach { assertTrue(it.message!!.contains("Remote call failed"), it.message) }

        // A correct login returns OK with an id made of 'user-' plus the login. A wrong password
        // returns ERROR with a message instead of throwing.
        val signedIn = LicenseClient.obtainUserId(TestServer.LOGIN, TestServer.PASSWORD)
        assertEquals(ResponseCode.OK, signedIn.responseCode)
        assertEquals("user-${TestServer.LOGIN}", signedIn.userId)
        val refused = LicenseApi.getUserId(TestServer.LOGIN, "wrong")
        assertEquals(ResponseCode.ERROR, refused.responseCode)
        assertEquals("Wrong username or password", refused.message)
    }

    @Test
    fun `the client knows its machine, host and user`() {
        assertTrue(ClientInfo.getMachineId().isNotBlank())
        // Both classes must report the same machine id.
        assertEquals(ClientInfo.getMachineId(), LicenseClient.getMachineId())
        assertFalse(ClientInfo.getHostName().isNullOrBlank())
        assertEquals(System.getProperty("user.name"), ClientInfo.getUserName())
        // The compact date is an int in yyyyMMdd form, so 20240305 becomes 2024-03-05.
        assertEquals("2024-03-05", ClientInfo.formatCompactDate(20240305))
    }

    @Test
    fun `data encoded with the public key decodes with the private key`() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val public = keys.public as RSAPublicKey
        val private = keys.private as RSAPrivateKey
        // 'licence data ' is 13 characters, so the text is 390 characters, more than a single
        // 1024-bit RSA block of 128 bytes.
        val text = "licence data ".repeat(30)
        // Encoding uses the public exponent and decoding the private one, so this pairs two
        // different classes in one round trip.
        val encoded = CustomBaseEncoder(public.publicExponent, public.modulus).encodeString(text)
        assertEquals(text, RsaChunkEncoder(private.privateExponent, private.modulus).decode(encoded))
    }
}
