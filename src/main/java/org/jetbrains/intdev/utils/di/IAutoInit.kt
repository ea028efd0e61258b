package org.jetbrains.intdev.utils.di

/**
 * Interface auto initialize bean when container inited
 */
interface IAutoInit {
    /**
     * Field with priority of initialization
     */
    val priority: Priority

    /**
     * Field indicating state of initialized bean
     */
    var initialized: Boolean

    /**
     * Method of initialization bean
     */
    fun init() {}
}
