/*
 * GlobalKonfy forwards every lookup to GlobalKonfyChain.chain, converting values through
 * ConversionService. The chain is built lazily, at the first setting read, so the config file is
 * located and parsed once. Setting konfy.config after that point has no effect.
 */
package cylera.konfy

import cylera.konfy.provider.ConfigProvider
import java.io.File
import org.jetbrains.intdev.utils.kotlin.config.ConfigChain
import org.jetbrains.intdev.utils.kotlin.config.ConversionService
import org.jetbrains.intdev.utils.kotlin.config.EnvVarConfigProvider
import org.jetbrains.intdev.utils.kotlin.config.TomlConfigProvider
import org.tomlj.Toml

/**
 * The settings of the program: system properties first, then environment variables, then the TOML
 * file named by "konfy.config" (default "konfy.toml" in the working folder).
 */
object GlobalKonfy : ConfigProvider({ klass, key -> GlobalKonfyChain.chain.get(key, klass, null as Any?) }) {
    // Reified, so callers name only the type, e.g. tryGet<Int>(key), and null is passed as the
    // default.
    inline fun <reified T : Any> tryGet(key: String): T? = get(key, T::class, null as T?)
}

internal object GlobalKonfyChain {
    private val convert = { klass: kotlin.reflect.KClass<*>, value: String -> ConversionService.convert(klass, value) }

    private val systemProperties = object : org.jetbrains.intdev.utils.kotlin.config.ConfigProvider({ klass, key ->
        System.getProperty(key)?.let { convert(klass, it) }
    }) {}

    val chain: ConfigChain by lazy {
        // The path comes from a system property, then an environment variable of the same dotted
        // name, then konfy.toml relative to the working folder.
        val file = File(System.getProperty("konfy.config") ?: System.getenv("konfy.config") ?: "konfy.toml")
        // listOfNotNull drops the TOML source when the path is not a regular file, so a missing
        // file is not an error.
        val providers = listOfNotNull(
            systemProperties,
            EnvVarConfigProvider(convert),
            file.takeIf { it.isFile }?.let { TomlConfigProvider(Toml.parse(it.toPath()), convert) }
        )
        ConfigChain(providers)
    }
}
