package com.jetbrains.ls.config

import cylera.konfy.GlobalKonfy

/**
 * How long (ms) clients may wait before they call again: "validation.period.<action>" per action,
 * "validation.period" for the rest.
 */
object Config {
    val baseValidationPeriod: Long?
        get() = GlobalKonfy.tryGet<Long>("validation.period")

    fun getValidationPeriod(action: String): Long? = GlobalKonfy.tryGet<Long>("validation.period.$action")
}
