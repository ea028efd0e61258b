package kotlinx.reflection

import kotlin.reflect.KClass
import kotlin.reflect.full.allSupertypes

/**
 * The annotation class that the given class passes as the single type argument of the generic
 * type, e.g. A for "object M : AnnotatedValueMiddleware<A>".
 */
@Suppress("UNCHECKED_CAST")
fun findSingleGenericTypeOf(klass: KClass<*>, genericClass: KClass<*>): KClass<out Annotation> {
    val supertype = klass.allSupertypes.firstOrNull { it.classifier == genericClass }
        ?: throw IllegalArgumentException("$klass does not extend $genericClass")
    return supertype.arguments.single().type?.classifier as? KClass<out Annotation>
        ?: throw IllegalArgumentException("$klass does not give a class as the type argument of $genericClass")
}
