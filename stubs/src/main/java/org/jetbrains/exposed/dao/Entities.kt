// Stand-in for the Exposed DAO (not fetched: it is the maker's): entities held in memory by their
// class, column values read and written through the entity, and hooks told of each change.
package org.jetbrains.exposed.dao

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KProperty
import org.jetbrains.exposed.sql.Column

enum class EntityChangeType { Created, Updated, Removed }

class EntityChange(val entityClass: EntityClass<*, *>, val entityId: Any, val changeType: EntityChangeType)

/**
 * The changed entity, when the change is of the given class.
 */
@Suppress("UNCHECKED_CAST")
fun <ID : Comparable<ID>, T : Entity<ID>> EntityChange.toEntity(klass: EntityClass<ID, T>): T? =
    if (entityClass === klass) klass.findById(entityId as ID) else null

object EntityHook {
    private val subscribers = CopyOnWriteArrayList<(EntityChange) -> Unit>()

    fun subscribe(action: (EntityChange) -> Unit) {
        subscribers += action
    }

    fun alert(change: EntityChange) = subscribers.forEach { it(change) }
}

abstract class EntityClass<ID : Comparable<ID>, out T : Entity<ID>>(private val factory: (ID) -> T) {
    private val entities = ConcurrentHashMap<ID, Entity<ID>>()

    @Suppress("UNCHECKED_CAST")
    fun findById(id: ID): T? = entities[id] as T?

    fun new(id: ID, init: T.() -> Unit): T = factory(id).also {
        it.klass = this
        it.init()
        entities[id] = it
        EntityHook.alert(EntityChange(this, id, EntityChangeType.Created))
    }
}

open class Entity<ID : Comparable<ID>>(val id: ID) {
    internal lateinit var klass: EntityClass<ID, *>
    private val values = ConcurrentHashMap<Column<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    operator fun <T> Column<T>.getValue(o: Entity<ID>, desc: KProperty<*>): T = o.values[this] as T

    operator fun <T> Column<T>.setValue(o: Entity<ID>, desc: KProperty<*>, value: T) {
        if (value == null) o.values.remove(this) else o.values[this] = value
        if (o::klass.isInitialized) EntityHook.alert(EntityChange(o.klass, o.id, EntityChangeType.Updated))
    }
}
