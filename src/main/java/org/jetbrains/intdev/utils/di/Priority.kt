package org.jetbrains.intdev.utils.di

/**
 * Priority of initialization / destroying
 */
enum class Priority {
    /**
     * Configurations of project
     */
    CONFIG,

    /**
     * Dependency injection
     */
    DI,

    /**
     * PSI, PDA, others extensions points
     */
    DECLARATIONS,

    /**
     * Jobs, topics, wrappers
     */
    JOBS,

    /**
     * Others
     */
    OTHER
}
