/*
 * Turns a raw string into a value of the requested class by testing the Java class against the
 * primitive and boxed forms of each number and boolean type, then String, big numbers and enums;
 * any other class throws DeserializationException.
 */
package org.jetbrains.intdev.utils.kotlin.config

import java.math.BigDecimal
import java.math.BigInteger
import java.net.URLDecoder
import kotlin.reflect.KClass

/**
 * Bean/singleton/default implementation
 * of conversion service. Supports
 * primitives, strings, big numbers and enums.
 */
@Suppress("ComplexCondition")
object ConversionService {

    fun convert(klass: KClass<*>, value: String): Any {
        val type = klass.java
        return when {
            // Text that is not a valid number throws NumberFormatException here, not
            // DeserializationException.
            type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> value.toInt()
            type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> value.toFloat()
            type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> value.toDouble()
            type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> value.toLong()
            // Gives true only for "true" in any case; any other text, such as "yes", gives false.
            type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value.toBoolean()
            // Strings are URL-decoded, so "a+b%21" becomes "a b!".
            type == String::class.java -> URLDecoder.decode(value, "UTF-8")
            type == BigDecimal::class.java -> BigDecimal(value)
            type == BigInteger::class.java -> BigInteger(value)
            // The constant name must match exactly, including case.
            type.isEnum -> type.enumConstants?.firstOrNull { (it as Enum<*>).name == value }
                ?: throw DeserializationException("Value $value is not an enum member name of $type")
            else -> throw DeserializationException("Type $type is not supported in default data conversion service")
        }
    }

    inline fun <reified T : Any> convert(value: String): T = convert(T::class, value) as T
}
