// Stand-in for the Kara web framework (not published): the route annotations.
package kara

/**
 * Serves GET (and POST) requests at the route: ":name" segments bind to constructor parameters of
 * that name, other parameters bind to query parameters.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Get(val route: String)

/**
 * The route works without an HTTP session.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class NoSession
