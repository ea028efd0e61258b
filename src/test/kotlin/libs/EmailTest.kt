/*
 * Pins down how normalizeAddress rewrites addresses per mail provider and what makes two messages
 * share an emailThreadId.
 */
package libs

import org.jetbrains.intdev.utils.email.javax.emailThreadId
import org.jetbrains.intdev.utils.email.javax.normalizeAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class EmailTest {
    @Test
    fun `addresses are normalised by their provider's rules`() {
        // For this provider the case is lowered, the dots and the "+news" suffix are dropped, and
        // the alias domain maps to the main one.
        assertEquals("johnsmith@gmail.com", "John.Smith+news@GoogleMail.com".normalizeAddress())
        // For this domain a hyphen, not a plus, starts the dropped suffix.
        assertEquals("john@yahoo.com", "john-news@yahoo.com".normalizeAddress())
        assertEquals("john.smith@yandex.ru", "john-smith+x@ya.ru".normalizeAddress())
        assertEquals("john@rambler.ru", "john+x@lenta.ru".normalizeAddress())
        // An unlisted domain keeps its dots but still loses the case and the "+x" suffix.
        assertEquals("john.smith@example.org", "John.Smith+x@example.org".normalizeAddress())
        // This domain keeps its plus part unchanged.
        assertEquals("a+b@jetbrains.com", "a+b@jetbrains.com".normalizeAddress())
        // Text that is not an address fails with IllegalStateException rather than returning a
        // value.
        assertThrows<IllegalStateException> { "not an address".normalizeAddress() }
    }

    @Test
    fun `thread id ignores participant order and reply prefixes`() {
        val id = emailThreadId("a@example.org", "b@example.org", listOf("c@example.org"), "Hello")
        // Swapping sender and recipient, repeating the cc and adding a "RE:" prefix must all give
        // the same id, while dropping the cc must change it.
        assertEquals(id, emailThreadId("b@example.org", "a@example.org", listOf("c@example.org", "c@example.org"), "RE: Hello"))
        assertNotEquals(id, emailThreadId("a@example.org", "b@example.org", emptyList(), "Hello"))
    }
}
