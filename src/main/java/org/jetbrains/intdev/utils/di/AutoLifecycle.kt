package org.jetbrains.intdev.utils.di

/**
 * A base class for auto handling module lifecycle.
 * WARNING - in order for auto detection to work - please use interface objects or implement IAutoInit and IAutoDestroy (AutoLifecycle is an abstract class)
 */
public abstract class AutoLifecycle(public override val priority: Priority) : IAutoInit, IAutoDestroy {
    /**
     * Both flags start false. AutoInit.execute and AutoDestroy.execute set them, and nothing here
     * resets them.
     */
    public override var initialized: Boolean = false

    public override var destroyed: Boolean = false
}
