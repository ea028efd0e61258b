/*
 * A private formatter that turns a pair into key=value text, URL-encoding only the value's string
 * form.
 */
package app.cache

import org.jetbrains.intdev.utils.kotlin.encodeURL

private object QueryParamFormatter : (Pair<*, *>) -> CharSequence {
      override fun invoke(it: Pair<*, *>): CharSequence = it.first.toString() + "=" + it.second.toString().encodeURL()
    }
