/*
 * Checks that DiManager finds the DIConfig and AutoLifecycle objects in the named package. It must
 * run init in priority order with the bindings already available, and destroy in reverse order.
 * The shared events list records the order of the calls.
 */
package libs.di

import org.jetbrains.intdev.utils.di.AutoLifecycle
import org.jetbrains.intdev.utils.di.DIConfig
import org.jetbrains.intdev.utils.di.DiManager
import org.jetbrains.intdev.utils.di.Priority
import org.jetbrains.intdev.utils.di.diDirectInstance
import org.jetbrains.intdev.utils.di.diTryDirectInstance
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.kodein.di.DI
import org.kodein.di.bindSingleton

/**
 * The list is never cleared, so the expected sequence holds only if the lifecycle runs once in
 * this JVM.
 */
val events = mutableListOf<String>()

object Bindings : DIConfig() {
    override fun DI.Builder.bindings() {
        bindSingleton { "greeting" }
    }
}

object Job : AutoLifecycle(Priority.JOBS) {
    /**
     * Reads the String bound in Bindings, so the bindings must be in place before JOBS objects are
     * initialised.
     */
    override fun init() { events += "init job: ${diDirectInstance<String>()}" }
    override fun destroy() { events += "destroy job" }
}

object Declarations : AutoLifecycle(Priority.DECLARATIONS) {
    override fun init() { events += "init declarations" }
    override fun destroy() { events += "destroy declarations" }
}

class DiTest {
    @Test
    fun `objects are initialised by priority and destroyed in reverse`() {
        // Declarations is declared after Job but still initialises first, so the order comes from
        // Priority and not from source order.
        DiManager.init(listOf("libs.di"))
        DiManager.destroy(listOf("libs.di"))
        assertEquals(listOf("init declarations", "init job: greeting", "destroy job", "destroy declarations"), events)
        // Nothing binds Int, so the try form returns null instead of throwing.
        assertNull(diTryDirectInstance<Int>())
    }
}
