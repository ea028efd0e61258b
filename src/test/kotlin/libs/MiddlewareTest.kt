/*
 * Checks that AnnotatedValueMiddlewareChain applies the registered middlewares to the annotations
 * found on a constructor parameter, and undoes them in the opposite order when deserializing. Each
 * middleware is an object handling one annotation type, with one function for each direction. A
 * parameter without those annotations passes through unchanged.
 */
package libs

import kotlin.reflect.KParameter
import kotlinx.reflection.serialization.AnnotatedValueMiddleware
import kotlinx.reflection.serialization.AnnotatedValueMiddlewareChain
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@Retention(AnnotationRetention.RUNTIME)
annotation class Reversed

@Retention(AnnotationRetention.RUNTIME)
annotation class Prefixed(val prefix: String)

object ReversedMiddleware : AnnotatedValueMiddleware<Reversed> {
    /**
     * Reversing is its own inverse, so both directions use the same operation.
     */
    override fun onSerialize(annotation: Reversed, value: String, param: KParameter) = value.reversed()
    override fun onDeserialize(annotation: Reversed, value: String, param: KParameter) = value.reversed()
}

object PrefixedMiddleware : AnnotatedValueMiddleware<Prefixed> {
    override fun onSerialize(annotation: Prefixed, value: String, param: KParameter) = annotation.prefix + value
    /**
     * removePrefix leaves the value as it is when the prefix is absent.
     */
    override fun onDeserialize(annotation: Prefixed, value: String, param: KParameter) = value.removePrefix(annotation.prefix)
}

/**
 * value carries both annotations and plain carries none, so the test can compare the two paths on
 * one constructor.
 */
class Target(@Prefixed("p:") @Reversed val value: String, val plain: String)

class MiddlewareTest {
    @Test
    fun `annotated values pass the chain both ways, plain ones unchanged`() {
        AnnotatedValueMiddlewareChain.registerMiddleware(ReversedMiddleware)
        AnnotatedValueMiddlewareChain.registerMiddleware(PrefixedMiddleware)
        // Destructures the constructor's two parameters in declaration order.
        val (value, plain) = Target::class.constructors.single().parameters
        val serialized = AnnotatedValueMiddlewareChain.applyForSerialized("abc", value)
        // Tracing it: "abc" is reversed to "cba", then prefixed to "p:cba".
        assertEquals("p:cba", serialized)
        // Deserializing undoes the steps in reverse: "p:" is stripped, leaving "cba", which is
        // reversed back to "abc".
        assertEquals("abc", AnnotatedValueMiddlewareChain.applyForDeserialized(serialized, value))
        assertEquals("abc", AnnotatedValueMiddlewareChain.applyForSerialized("abc", plain))
    }
}
