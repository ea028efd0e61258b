/*
 * Hands Jersey one shared ObjectMapper, built once in the companion, whatever type is asked for.
 * The mapper supports Kotlin and Joda types, uses the JVM default time zone, writes dates as text
 * rather than epoch numbers and ignores unknown JSON properties.
 */
package app.http

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.joda.JodaModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import jakarta.ws.rs.ext.ContextResolver
import jakarta.ws.rs.ext.Provider
import java.util.TimeZone

@Provider
class JacksonContextResolver : ContextResolver<ObjectMapper> {
    override fun getContext(type: Class<*>?) = mapper

    companion object {
        private val mapper = ObjectMapper()
            .registerKotlinModule()
            .registerModule(JodaModule())
            .setTimeZone(TimeZone.getDefault())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }
}
