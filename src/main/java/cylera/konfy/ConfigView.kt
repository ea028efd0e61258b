package cylera.konfy

import cylera.konfy.provider.ConfigProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

/**
 * A group of settings, read from the global settings unless the view names another provider.
 */
interface ConfigView {
    val provider: ConfigProvider
        get() = GlobalKonfy
}

/**
 * A setting read on each access: converted by the given function from its text, or else by its
 * type; the default when it is not set.
 */
inline fun <reified T> ConfigView.provided(
    key: String,
    default: T? = null,
    noinline convert: ((String) -> T)? = null
): ReadOnlyProperty<Any?, T> = ReadOnlyProperty { _, _ ->
    val value = if (convert != null) provider.get<String>(key)?.let(convert)
    else provider.get(key, typeOf<T>().classifier as KClass<*>, null as T?)
    (value ?: default ?: check(typeOf<T>().isMarkedNullable) { "Setting \"$key\" is not set" }.let { null }) as T
}
