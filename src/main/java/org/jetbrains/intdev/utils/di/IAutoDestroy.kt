package org.jetbrains.intdev.utils.di

/**
 * Interface auto destroy bean when container destroyed
 */
interface IAutoDestroy {
    /**
     * Field with priority of destroying
     */
    val priority: Priority

    /**
     * Field indicating state of destroyed bean
     */
    var destroyed: Boolean

    /**
     * Method of destroying bean
     */
    fun destroy() {}
}
