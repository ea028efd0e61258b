package org.jetbrains.intdev.utils.di

import org.kodein.di.DI
import org.kodein.di.conf.global

/**
 * An abstract DI configuration.
 * Initializes DI using the given bindings.
 */
public abstract class DIConfig : AutoInit(Priority.DI) {
    /**
     * Registers bindings.
     */
    public abstract fun DI.Builder.bindings()

    /**
     * This runs during AutoInit.execute at Priority.DI. Each call adds these bindings to the one
     * global container.
     */
    public override fun init() {
        DI.global.addConfig { bindings() }
    }
}
