/*
 * Lets an Exposed entity class subscribe to global entity change events, receiving only changes
 * that convert to its own entity type.
 */
package app.cache

import org.jetbrains.exposed.dao.Entity
import org.jetbrains.exposed.dao.EntityChangeType
import org.jetbrains.exposed.dao.EntityClass
import org.jetbrains.exposed.dao.EntityHook
import org.jetbrains.exposed.dao.toEntity

inline fun <ID : Comparable<ID>, T : Entity<ID>> EntityClass<ID, T>.subscribe(crossinline action: (T, EntityChangeType) -> Unit) {
  EntityHook.subscribe {
    // The change is dropped when toEntity yields null for this class, so the action never sees a
    // null entity.
    action(it.toEntity(this) ?: return@subscribe, it.changeType)
  }
}
