/*
 * Converts an IntervalResult to and from one JSON object, with each counter map keyed by the text
 * of its CounterKey. The serializer writes every field through the provider's default serializers.
 * The deserializer reads the object as a tree and builds the result from its time. It then fills
 * the maps and usersAndIps from whichever fields are present. Keys survive a round trip only if
 * CounterKey.parse reads back the text the serializer wrote.
 */
package com.jetbrains.ls.floating.reporting.Serialization

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.jetbrains.ls.floating.reporting.CounterKey
import com.jetbrains.ls.floating.reporting.IntervalResult
import com.jetbrains.ls.floating.reporting.UsersAndIps
import org.joda.time.DateTime

/**
 * {"time": …, "counters": {key: peak}, "obtained": {key: count}, "usersAndIps": …}
 */
class IntervalResultSerializer : StdSerializer<IntervalResult>(IntervalResult::class.java) {
    override fun serialize(value: IntervalResult, gen: JsonGenerator, provider: SerializerProvider) {
        gen.writeStartObject()
        // Uses whatever serializer the provider has for DateTime, and the deserializer reads it
        // back through the mapper's DateTime handling, so both must agree on the format.
        provider.defaultSerializeField("time", value.time, gen)
        // JSON object keys are strings. If two keys share the same text, mapKeys keeps only the
        // last, so one count is lost.
        provider.defaultSerializeField("counters", value.counters.mapKeys { it.key.text }, gen)
        provider.defaultSerializeField("obtained", value.obtained.mapKeys { it.key.text }, gen)
        provider.defaultSerializeField("usersAndIps", value.usersAndIps, gen)
        gen.writeEndObject()
    }
}

class IntervalResultDeserializer : StdDeserializer<IntervalResult>(IntervalResult::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): IntervalResult {
        // Relies on the parser's codec being an ObjectMapper; any other codec makes this cast
        // throw.
        val mapper = p.codec as ObjectMapper
        val node: JsonNode = mapper.readTree(p)
        val counts = object : TypeReference<Map<String, Int>>() {}
        return IntervalResult(mapper.treeToValue(node["time"], DateTime::class.java)).apply {
            // A missing field leaves the map as the constructor made it. putAll adds to those
            // entries rather than replacing them.
            node["counters"]?.let { counters.putAll(mapper.convertValue(it, counts).mapKeys { (key, _) -> CounterKey.parse(key) }) }
            node["obtained"]?.let { obtained.putAll(mapper.convertValue(it, counts).mapKeys { (key, _) -> CounterKey.parse(key) }) }
            node["usersAndIps"]?.let { usersAndIps = mapper.treeToValue(it, UsersAndIps::class.java) }
        }
    }
}
