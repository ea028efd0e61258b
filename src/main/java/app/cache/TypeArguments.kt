/*
 * Reads actual type arguments from a class's generic superclass or interfaces, and collects the
 * leaf classes of a sealed hierarchy.
 */
package app.cache

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.KClass

fun KClass<*>.interfaceTypeArgument(position: Int): Type {
    val typeArgumentsFromInterfaces = mutableListOf<Type>()
    // Arguments from all parameterized interfaces are concatenated in declaration order, e.g. for
    // A<X>, B<Y, Z>, position 2 is Z.
    for (type in java.genericInterfaces) {
        /**
         * when an interface is parameterized
         */
        if (type is ParameterizedType)
            typeArgumentsFromInterfaces += type.actualTypeArguments
    }
    return typeArgumentsFromInterfaces.typeArgumentAt(this, position)
}

fun KClass<*>.superclassTypeArgument(position: Int): Type {
    // A superclass that is not parameterized yields no arguments, so any position then errors.
    val superclass = (java.genericSuperclass ?: error("No generic superclass foud for $this")) as? ParameterizedType
    val typeArguments = superclass?.actualTypeArguments?.toList() ?: emptyList()
    return typeArguments.typeArgumentAt(this, position)
}

private fun List<Type>.typeArgumentAt(klass: KClass<*>, position: Int): Type {
    if (size <= position) error("Type argument not found for $klass at position $position")
    return this[position]
}

fun <T: Any> KClass<T>.sealedLeaves(): List<KClass<out T>> {
    // A class that is not sealed is its own leaf, and sealed intermediate classes are expanded
    // rather than returned.
    return if (!isSealed) listOf(this)
    else sealedSubclasses.flatMap { it.sealedLeaves() }
}
