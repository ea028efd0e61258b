package kotlinx.reflection.serialization

import kotlin.reflect.KParameter

/**
 * Transforms the text of a parameter annotated with A on its way to and from its serialized form.
 */
interface AnnotatedValueMiddleware<A : Annotation> {
    fun onSerialize(annotation: A, value: String, param: KParameter): String
    fun onDeserialize(annotation: A, value: String, param: KParameter): String
}
