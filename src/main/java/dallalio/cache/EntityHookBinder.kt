/*
 * Adds an Exposed extension that forwards entity change events, with their change type, to a
 * callback for one entity class.
 */
@file:JvmName("EntityHookBinder")

package dallalio.cache

import org.jetbrains.exposed.dao.Entity
import org.jetbrains.exposed.dao.EntityChangeType
import org.jetbrains.exposed.dao.EntityClass
import org.jetbrains.exposed.dao.EntityHook
import org.jetbrains.exposed.dao.toEntity

fun <ID : Comparable<ID>, T : Entity<ID>> EntityClass<ID, T>.subscribeChanges(
    action: (T, EntityChangeType) -> Unit
) {
    // Each call registers a separate hook, and changes for which toEntity yields null are dropped
    // without calling action.
    EntityHook.subscribe { change ->
        change.toEntity(this)?.also { action(it, change.changeType) }
    }
}
