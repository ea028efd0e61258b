/*
 * Gives each usage counter a textual key, which Jackson writes and reads as a plain JSON string.
 * The serializer emits text, and the deserializer goes through parse.
 */
package com.jetbrains.ls.floating.reporting

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

/**
 * What a usage counter counts; serialized as text.
 */
sealed class CounterKey {
    abstract val text: String

    object JacksonSerializer : JsonSerializer<CounterKey>() {
        override fun serialize(value: CounterKey, gen: JsonGenerator, serializers: SerializerProvider) = gen.writeString(value.text)
    }

    object JacksonDeserializer : JsonDeserializer<CounterKey>() {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): CounterKey = parse(p.valueAsString)
    }

    companion object {
        /**
         * Every text parses to a ProductCounterKey. The prefix is stripped when present, so
         * "product:abc" and "abc" both give product "abc", and parse(key.text) returns an equal
         * key.
         */
        fun parse(text: String): CounterKey = ProductCounterKey(text.removePrefix(ProductCounterKey.PREFIX))
    }
}

/**
 * Tickets of one product.
 */
data class ProductCounterKey(val product: String) : CounterKey() {
    override val text: String
        get() = PREFIX + product

    companion object {
        /**
         * text always starts with this prefix, which parse strips.
         */
        const val PREFIX = "product:"
    }
}
