package org.jetbrains.intdev.utils.di

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A base class for auto handling module destruction.
 * WARNING - in order for auto detection to work - please use interface objects or implement IAutoDestroy (AutoDestroy is an abstract class)
 */
public abstract class AutoDestroy(public override val priority: Priority) : IAutoDestroy {
    public companion object {
        private val logger: Logger = LoggerFactory.getLogger(AutoDestroy::class.java)

        /**
         * Destroys objects based on priority.
         */
        public fun execute(objects: List<IAutoDestroy>) {
            // Priority is sorted descending, the reverse of AutoInit.execute, so the last to start
            // is the first to stop. Objects already flagged destroyed are skipped, so a repeated
            // call does nothing to them.
            return objects
                .distinct() // Prevent duplicate objects
                .filterNot { it.destroyed } // Prevent double destruction
                .sortedByDescending { it.priority } // Destroy based on priority
                .forEach {
                    try {
                        logger.info("Calling auto destroy on ${it::class.qualifiedName} with ${it.priority.name} priority")
                        it.destroy() // Destroy
                        // The flag is set only after destroy() returns. A throw stops the
                        // remaining objects and leaves this one unflagged, so a later call retries
                        // it.
                        it.destroyed = true
                    } catch (t: Throwable) {
                        logger.error("Failed calling auto destroy for ${it::class.qualifiedName}", t)
                        throw t // Rethrow
                    }
                }
        }
    }

    public override var destroyed: Boolean = false
}
