package cylera.konfy.conversion

import java.lang.reflect.Type
import org.jetbrains.intdev.utils.kotlin.config.ConversionService as BaseConversionService

/**
 * Converts configuration text to the requested type, as the base conversion service does.
 */
open class ConversionService {
    open fun convert(value: String, type: Type): Any =
        BaseConversionService.convert((type as? Class<*> ?: error("Type $type is not supported")).kotlin, value)
}
