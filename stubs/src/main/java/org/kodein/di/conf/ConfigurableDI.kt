// Stand-in for Kodein's "conf" module (its global, configurable container), which no registry
// serves for the Kodein version here. The container is built from the configurations added so far.
package org.kodein.di.conf

import org.kodein.di.DI
import org.kodein.di.DIAware

class ConfigurableDI : DIAware {
    private val configs = mutableListOf<DI.MainBuilder.() -> Unit>()

    @Volatile
    private var built: DI? = null

    fun addConfig(config: DI.MainBuilder.() -> Unit) = synchronized(this) {
        configs += config
        built = null
    }

    override val di: DI
        get() = built ?: synchronized(this) {
            built ?: DI { configs.forEach { it() } }.also { built = it }
        }
}

private val globalDI = ConfigurableDI()

val DI.Companion.global: ConfigurableDI
    get() = globalDI
