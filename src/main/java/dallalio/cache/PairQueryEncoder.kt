/*
 * Renders a pair as name=value, URL-encoding only the value's string form in UTF-8, so ("q", "a
 * b") gives q=a+b.
 */
package dallalio.cache

import java.net.URLEncoder

private object PairQueryEncoder : (Pair<CharSequence, Any>) -> CharSequence {
  override fun invoke(pair: Pair<CharSequence, Any>): CharSequence =
      "${pair.first}=${URLEncoder.encode(pair.second.toString(), "UTF-8")}"
}
