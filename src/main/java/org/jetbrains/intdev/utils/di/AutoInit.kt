package org.jetbrains.intdev.utils.di

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A base class for auto handling module initialization.
 * WARNING - in order for auto detection to work - please use interface objects or implement IAutoInit (AutoInit is an abstract class)
 */
public abstract class AutoInit(public override val priority: Priority) : IAutoInit {
    public companion object {
        private val logger: Logger = LoggerFactory.getLogger(AutoInit::class.java)
        /**
         * Shared by every execute call. Objects are matched by equality when execute runs.
         */
        private val ignoreList: MutableList<IAutoInit> = arrayListOf()

        /**
         * Adds object to ignore list.
         */
        public fun ignore(value: IAutoInit) {
            // Adding the same object twice stores it twice, and enable removes one copy per call.
            ignoreList.add(value)
        }

        /**
         * Removes object from ignore list.
         */
        public fun enable(value: IAutoInit) {
            ignoreList.remove(value)
        }

        /**
         * Initializes objects based on priority.
         */
        public fun execute(objects: List<IAutoInit>) {
            // Lowest priority runs first, so dependencies such as the DI configuration are ready
            // before the objects that use them. Ignored or already initialized objects are
            // skipped.
            return objects
                .distinct() // Prevent duplicate objects
                .filterNot { it.initialized || it in ignoreList } // Prevent double initialization
                .sortedBy { it.priority }  // Initialize based on priority
                .forEach {
                    try {
                        logger.info("Calling auto init on ${it::class.qualifiedName} with ${it.priority.name} priority")
                        it.init() // Initialize
                        // The flag is set only after init() returns. A throw rethrows at once, and
                        // later objects in the order are not initialized.
                        it.initialized = true
                    } catch (t: Throwable) {
                        logger.error("Failed calling auto init for ${it::class.qualifiedName}", t)
                        throw t // Rethrow
                    }
                }
        }
    }

    public override var initialized: Boolean = false
}
