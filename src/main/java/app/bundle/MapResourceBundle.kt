/*
 * Serves a fixed string map through the standard ResourceBundle lookup API, with keys enumerated
 * straight from the map.
 */
package app.bundle

import java.util.Collections
import java.util.Enumeration
import java.util.MissingResourceException
import java.util.ResourceBundle

class MapResourceBundle(private val name: String, private val content: Map<String, String>) : ResourceBundle() {
    override fun handleGetObject(key: String): String {
        // Throwing here rather than returning null means getObject never falls back to a parent
        // bundle.
        return content[key] ?: throw MissingResourceException("No value for $key found in $name bundle", this::class.simpleName!!, key)
    }

    override fun getKeys(): Enumeration<String> = Collections.enumeration(content.keys)
}
