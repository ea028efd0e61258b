/*
 * Acts as a JNDI object factory: when the bound Reference names the SharedCache interface it
 * returns the single in-memory cache, and for any other object it returns null.
 */
package dallalio.shared.cache

import java.util.Hashtable
import javax.naming.Context
import javax.naming.Name
import javax.naming.Reference
import javax.naming.spi.ObjectFactory
import org.slf4j.LoggerFactory

class SharedCacheFactory : ObjectFactory {
    private val logger = LoggerFactory.getLogger(InMemorySharedCache::class.java)
    override fun getObjectInstance(
        obj: Any?,
        name: Name?,
        nameCtx: Context?,
        environment: Hashtable<*, *>?
    ): Any? = (obj as? Reference)
        ?.takeIf { it.className == SharedCache::class.qualifiedName }
        ?.also { logger.info("Shared cache was instantiated") }
        ?.let { InMemorySharedCache }
}
