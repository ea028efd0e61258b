/*
 * Writes and reads Joda DateTime values as JSON strings through the formatter each instance is
 * given. Giving both sides the same formatter lets a written value be read back.
 */
package com.jetbrains.ls.floating.reporting.Serialization

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter

class DateTimeSerializer(private val formatter: DateTimeFormatter) : StdSerializer<DateTime>(DateTime::class.java) {
    override fun serialize(value: DateTime, gen: JsonGenerator, provider: SerializerProvider) = gen.writeString(formatter.print(value))
}

class DateTimeDeserializer(private val formatter: DateTimeFormatter) : StdDeserializer<DateTime>(DateTime::class.java) {
    /**
     * Parses the current token's text. Text the formatter cannot read makes parseDateTime throw,
     * which aborts the whole read.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DateTime = formatter.parseDateTime(p.valueAsString)
}
