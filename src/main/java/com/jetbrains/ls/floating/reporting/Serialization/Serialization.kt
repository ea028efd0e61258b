/*
 * Holds a process-wide enabled flag and a lazily built shared Jackson ObjectMapper for the app's
 * JSON. The mapper reads and writes enums through toString, skips unknown properties and omits
 * nulls. It also registers custom codecs for Joda DateTime, CounterKey and IntervalResult, plus a
 * deserializer only for BaseRule.
 */
package com.jetbrains.ls.floating.reporting.Serialization

import app.cache.DateTimeUtils
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.jetbrains.ls.floating.access.AccessRuleDeserializer
import com.jetbrains.ls.floating.access.BaseRule
import com.jetbrains.ls.floating.reporting.CounterKey
import com.jetbrains.ls.floating.reporting.IntervalResult
import org.joda.time.DateTime

/**
 * Top-level state shared by every caller, changed only through setEnabled and read through
 * isEnabled or isDisabled.
 */
private var enabled: Boolean = false

fun setEnabled(value: Boolean) {
    enabled = value
}
val isEnabled: Boolean get() = enabled
val isDisabled: Boolean get() = !isEnabled

private val moduleName = ""

/**
 * Built once on first access, so every caller shares this single configured instance.
 */
val mapper by lazy {
    ObjectMapper().apply {
        enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
        // With timestamps off, java.util.Date values are written with the dateFormat set below
        // instead of epoch numbers.
        disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
        // Extra JSON fields are ignored, so payloads carrying fields a class lacks still parse.
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

        setSerializationInclusion(JsonInclude.Include.NON_NULL)
        dateFormat = DateTimeUtils.getSimpleDateFormat()

        registerKotlinModule()
        val simpleModule = SimpleModule(moduleName)

        // DateTime
        simpleModule.addSerializer(DateTimeSerializer(DateTimeUtils.getLongFormatter()))
        // The same long formatter is used both ways, so DateTime values written here can be read
        // back.
        simpleModule.addDeserializer(DateTime::class.java, DateTimeDeserializer(DateTimeUtils.getLongFormatter()))

        // CounterKey
        simpleModule.addSerializer(CounterKey::class.java, CounterKey.JacksonSerializer)
        simpleModule.addDeserializer(CounterKey::class.java, CounterKey.JacksonDeserializer)

        // IntervalResult
        simpleModule.addSerializer(IntervalResult::class.java, IntervalResultSerializer())
        simpleModule.addDeserializer(IntervalResult::class.java, IntervalResultDeserializer())

        // BaseRule
        simpleModule.addDeserializer(BaseRule::class.java, AccessRuleDeserializer)

        // registerModule
        registerModule(simpleModule)
    }
}
