/*
 * Identifies cache entries: fixed objects plus one per file name, each printing as its class name
 * or file name in messages.
 */
package dallalio.shared.cache

sealed class SharedCacheId {
    object Neutrino : SharedCacheId()
    object Swot : SharedCacheId()
    object ForUpdateStatistics : SharedCacheId()
    object ConsentContent : SharedCacheId()
    data class FileNameBasedId(val fileName: String) : SharedCacheId() {
        override fun toString(): String = fileName
    }

    override fun toString(): String = this::class.simpleName!!
}
