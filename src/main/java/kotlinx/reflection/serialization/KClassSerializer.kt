package kotlinx.reflection.serialization

import kotlin.reflect.KClass

/**
 * Файл с интерфейсом сериалайзера/десериализатора.
 */

interface KClassSerializer<T : Any> {
    /**
     * By default the text is toString(), so deserialize must parse that text back into the same
     * value.
     */
    fun serialize(param: T): String = param.toString()
    /**
     * paramType нужен, если кастомный сериализатор имеет предикат
     * isThisType с более широкой областью действия, чем данный
     * сериализатор.
     *
     * Например, в случае, если у нас есть set и sorted set,
     * но у нас два разных десериализатора, разделяющие логику по
     * этому требованию.
     */
    fun deserialize(param: String, paramType: KClass<out T>): T?
    fun isThisType(testType: KClass<*>): Boolean
}
