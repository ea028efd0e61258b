/*
 * A private (String, Type) -> Any function object that turns a string into the requested Type
 * through the supplied ConversionService.
 */
package cylera.konfy.toml

import cylera.konfy.conversion.ConversionService
import java.lang.reflect.Type

private class TomlProvider2(private val conversionService: ConversionService) : (String, Type) -> Any {
    override fun invoke(value: String, type: Type): Any {
        return conversionService.convert(value, type)
    }
}
