package server

import com.jetbrains.ls.floating.access.AccessConfig
import com.jetbrains.ls.floating.access.LdapConfiguration
import com.jetbrains.ls.floating.access.LdapRule
import com.jetbrains.ls.floating.access.Rule
import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.requests.ObtainTicketRequest
import com.jetbrains.ls.responses.FloatingServerStateResponse
import com.jetbrains.ls.responses.LicenseDescriptor
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class TicketRulesTest {
    private fun request(user: String, machine: String = "$user-pc", ip: String = "10.0.0.1") =
        ObtainTicketRequest().apply { userName = user; hostName = "host"; machineId = machine; this.ip = ip; productCode = "ZQA" }

    private fun obtain(user: String, product: String = "ZQA", version: Int = 2023, machine: String = "$user-pc", ip: String = "10.0.0.1") =
        Server.obtainTicket(ip, "host", machine, user, product, version, request(user, machine, ip))

    @BeforeEach
    fun licences() {
        Server.resetData(FloatingServerStateResponse().apply {
            licenses = listOf(
                LicenseDescriptor("Zorvex Suite", "ZQP", "ZQA,ZQB,ZQC", null, 1),
                LicenseDescriptor("Zorvex Editor", "ZQA", "ZQA", 2022, 1),
                LicenseDescriptor("Zorvex Editor", "ZQA", "ZQA", null, 1)
            )
        })
    }

    @AfterEach
    fun noRules() {
        listOf(AccessConfig.whiteList, AccessConfig.blackList, AccessConfig.priorityList).forEach { it.set(emptyList()) }
    }

    @Test
    fun `seats go to the narrowest licence covering the version, a machine reuses its ticket, and run out`() {
        val first = obtain("alice")!!
        assertEquals(Triple("ZQA", null, 1), Triple(first.license.code, first.license.version, Server.counter("ZQA", null)!!.allocated))
        assertSame(first, obtain("alice"))
        assertEquals(2, first.count)
        assertEquals("ZQP", obtain("bob")!!.license.code)
        assertNull(obtain("carol"), "the 2022 licence does not cover 2023")
        assertEquals("ZQA", obtain("carol", version = 2022)!!.license.code)
        assertNull(obtain("dave", product = "ZQD"))

        assertSame(first, Server.releaseTicket(first.id))
        assertEquals(1, Server.counter("ZQA", null)!!.allocated)
        Server.releaseTicket(first.id)
        assertEquals(0, Server.counter("ZQA", null)!!.allocated)
        assertNull(Server.releaseTicket(first.id))
        assertNull(Server.prolongTicket("unknown"))
    }

    @Test
    fun `white, black and priority rules decide who gets a seat`() {
        AccessConfig.whiteList.set(listOf(Rule(userName = "alice|bob|carol")))
        AccessConfig.blackList.set(listOf(Rule(ip = "10\\.0\\.0\\.66")))
        assertNull(obtain("mallory"))
        assertNull(obtain("bob", ip = "10.0.0.66"))
        val alice = obtain("alice")!!
        val bob = obtain("bob")!!
        assertNull(obtain("carol"), "no seat left and carol has no priority")

        AccessConfig.priorityList.set(listOf(Rule(userName = "carol")))
        val carol = obtain("carol")!!
        assertTrue(carol.priority)
        assertEquals(alice.license, carol.license, "the oldest ordinary ticket is taken over")
        assertNull(Server.ticketsById[alice.id])
        assertNotEquals(null, Server.ticketsById[bob.id])

        AccessConfig.whiteList.set(listOf(Rule(userName = "alice")))
        val reusedBob = obtain("bob")
        assertNull(reusedBob, "a ticket the rules no longer allow is released, not handed out again")
        assertNull(Server.ticketsById[bob.id])
    }

    @Test
    fun `an LDAP group rule asks the directory`() {
        val config = InMemoryDirectoryServerConfig("dc=example,dc=org").apply {
            addAdditionalBindCredentials("cn=admin", "secret")
            setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0))
        }
        val directory = InMemoryDirectoryServer(config)
        directory.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example")
        directory.add("dn: uid=alice,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "ou: devs")
        directory.add("dn: uid=bob,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: B", "ou: sales")
        directory.startListening()
        try {
            val ldap = LdapConfiguration("ldap://127.0.0.1:${directory.listenPort}", "cn=admin", "secret")
            AccessConfig.ldaps.set(mapOf("corp" to ldap))
            val rule = LdapRule(ldap = "corp", matchCondition = "(&(uid=\${userName})(ou=devs))")
            val license = Server.findLicense("ZQA", null)!!
            assertTrue(rule.matches(request("alice"), license))
            assertFalse(rule.matches(request("bob"), license))
            assertFalse(LdapRule(ldap = "missing", matchCondition = "(uid=*)").matches(request("alice"), license))
            ldap.closeConnectionPool()
            AccessConfig.ldaps.set(null)
            assertFalse(rule.matches(request("alice"), license), "no LDAP section in the access config")
        } finally {
            directory.shutDown(true)
        }
    }
}
