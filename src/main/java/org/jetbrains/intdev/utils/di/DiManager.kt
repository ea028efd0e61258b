package org.jetbrains.intdev.utils.di

import org.jetbrains.intdev.utils.kotlin.reflection.ClassScanner
import org.jetbrains.intdev.utils.kotlin.reflection.filterIsAssignable

/**
 * Provides utilities for initializing and destroying auto lifecycle objects.
 */
public object DiManager {
    /**
     * Initializes DI.
     * @param prefixes A list of packages to scan for AutoInits. Only supports the "object Config : AutoInit() { ... }" format for simplicity purposes.
     * @param classLoader Custom classloader instance.
     */
    public fun init(prefixes: List<String>, classLoader: ClassLoader? = null) {
        // With no loader given, the one that loaded DiManager is used.
        val loader = classLoader ?: this::class.java.classLoader
        // Only Kotlin objects survive, because objectInstance is null for ordinary classes, so
        // those are silently dropped. Overlapping prefixes can yield one object twice, and execute
        // removes the duplicates. An empty prefix list runs nothing.
        val objects = prefixes
            // Scan for classes that inherit AutoInit in the given package
            .flatMap { path ->
                ClassScanner.scanForClasses(loader, path)
                    // Filter only IAutoInit's
                    .filterIsAssignable<IAutoInit>()
                    // Get object instances
                    .mapNotNull { it.kotlin.objectInstance }
            }

        // Init
        AutoInit.execute(objects)
    }

    /**
     * Destroys DI.
     * @param prefixes A list of packages to scan for AutoDestroys. Only supports the "object Config : AutoDestroy() { ... }" format for simplicity purposes.
     * @param classLoader Custom classloader instance.
     */
    public fun destroy(prefixes: List<String>, classLoader: ClassLoader? = null) {
        val loader = classLoader ?: this::class.java.classLoader
        // This scans again instead of reusing the init result, so any IAutoDestroy object found is
        // destroyed even if it was never initialized.
        val objects = prefixes
            // Scan for classes that inherit AutoDestroy in the given package
            .flatMap { path ->
                ClassScanner.scanForClasses(loader, path)
                    // Filter only IAutoDestroy's
                    .filterIsAssignable<IAutoDestroy>()
                    // Get object instances
                    .mapNotNull { it.kotlin.objectInstance }
            }

        // Destroy
        AutoDestroy.execute(objects)
    }
}
