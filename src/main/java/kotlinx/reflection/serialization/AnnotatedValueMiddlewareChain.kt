package kotlinx.reflection.serialization

import kotlin.jvm.annotationClass
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlinx.reflection.findSingleGenericTypeOf

/**
 * Чейн для сериализаторов. Позволяет при определенных условиях перехватить управление во время
 * процесса сериализации/десериализации.
 *
 * По сути является реализацией паттерна "Цепочка обязанностей".
 */
object AnnotatedValueMiddlewareChain {
    private val annotationBasedSerializers = mutableMapOf<KClass<out Annotation>, AnnotatedValueMiddleware<Annotation>>()

    /**
     * Для каждой аннотации параметра, на которую мы подписаны, возвращает её вместе
     * с зарегистрированным для неё middleware.
     */
    private fun findMiddlewares(targetParam: KParameter): List<Pair<Annotation, AnnotatedValueMiddleware<Annotation>>> {
        // Keeps the parameter's annotation order and skips annotations with no middleware, so
        // without any the value passes unchanged. Serializing folds from the right and
        // deserializing from the left: for annotations A, B serialize runs B then A, deserialize A
        // then B, undoing each step in reverse.
        return targetParam.annotations.mapNotNull {
            annotationBasedSerializers[it.annotationClass]?.let { middleware ->
                it to middleware
            }
        }
    }

    /**
     * If we have annotation in target parameter, push value to serialize through the middleware chain.
     */
    fun applyForSerialized(value: String, targetParam: KParameter) =
        findMiddlewares(targetParam).foldRight(value){ (annotation, middleware), currentValue ->
            middleware.onSerialize(annotation, currentValue, targetParam)
        }

    /**
     * If we have annotation in target parameter, push deserialized value through the middleware chain.
     */
    fun applyForDeserialized(value: String, targetParam: KParameter) =
        findMiddlewares(targetParam).fold(value){ currentValue, (annotation, middleware) ->
            middleware.onDeserialize(annotation, currentValue, targetParam)
        }

    fun registerMiddleware(middleware: AnnotatedValueMiddleware<*>) {
        // The key is the annotation type argument that the middleware's class passes to
        // AnnotatedValueMiddleware; registering again for it replaces the earlier middleware.
        val annotationClass = findSingleGenericTypeOf(middleware::class, AnnotatedValueMiddleware::class)
        annotationBasedSerializers[annotationClass] = middleware as AnnotatedValueMiddleware<Annotation>
    }
}
