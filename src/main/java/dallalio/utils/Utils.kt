/*
 * Collects independent top-level helpers for masking and validating strings, parsing query strings
 * and headers, ordering and batching lists, rounding dates and building full-text queries. No
 * function keeps mutable state. Shared values are the logger and the pattern constants, with
 * EMAIL_PATTERN embedded in USERNAME_PATTERN. Some helpers build on others: matchingGroup
 * delegates to tryMatchingGroup, parseHeader splits pairs with partition, and of uses pluralize.
 */
package dallalio.utils

import java.util.regex.Pattern
import org.apache.commons.codec.binary.Base64
import org.joda.time.DateTime
import org.joda.time.Days
import org.slf4j.LoggerFactory

internal val logger = LoggerFactory.getLogger(Class.forName("dallalio.utils.UtilsKt"))!!
infix fun <T> T.check(predicate: T.() -> Boolean) = this.takeIf(predicate)

/**
 * Throws for every false condition, whatever the JVM assertion setting.
 */
inline fun assert(condition: Boolean, message: String = "Assertion failed"){
    if(!condition) throw RuntimeException(message)
}

inline fun <T> tryRun(code: () -> T): T? = try { code() } catch (_: Exception){ null }

inline fun <T> build(t: T, init: T.() -> Unit): T{
    t.init()
    return t
}

private fun <T> swap(list: ArrayList<T>, i: Int, j: Int){
    val tmp = list[i]
    list[i] = list[j]
    list[j] = tmp
}

/**
 * Sorts in place by selection: each pass swaps into position i the element no later element beats,
 * a positive comparer result meaning the first argument goes after the second. Lists of zero or
 * one element are untouched.
 */
fun <T> ArrayList<T>.topoSort(comparer: (T, T) -> Int) {
    for(i in 0..this.size-2){
        var min = i
        for(j in (i+1)..(this.size-1)){
            if(comparer(this[min], this[j]) > 0) min = j
        }
        if(min != i) { swap(this, i, min) }
    }
}

/**
 * Equal sets give 1 because the s1 superset test runs first.
 */
fun<T> compareSets(s1: List<T>, s2: List<T>) = when {
    s1.containsAll(s2) -> 1
    s2.containsAll(s1) -> -1
    else -> 0
}

fun<T> compareSets(s1: Set<T>, s2: Set<T>) = when {
    s1.containsAll(s2) -> 1
    s2.containsAll(s1) -> -1
    else -> 0
}

inline fun<T> ifTrue(condition: Boolean, exec: () -> T): T? = when(condition){
    true -> exec()
    else -> null
}

fun String.mask(): String {
    val answer = StringBuilder()
    fun isMask(index: Int, c: Char) = when {
        c == '@' -> false
        index < 2 -> false
        this.lastIndexOf('.') > 0 && index >= this.lastIndexOf('.') -2 -> false
        else -> true
    }
    for(i in indices){
        val c = this[i]
        if (isMask(i, c)) answer.append('*') else answer.append(c)
    }
    return answer.toString()
}

inline fun String.ifNotEmpty(): String? = if(this.trim().isEmpty()) null else this
inline fun <C: Collection<T>, T> C.ifNotEmpty(apply: C.() -> Unit) = if (this.isNotEmpty()) this.apply() else Unit


inline fun<T> expireableCache(timeout: org.joda.time.Duration, noinline eval: () -> T) = ExpireableCache(timeout, eval)

val EMAIL_PATTERN = """[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?"""

/**
 * The lookahead limits the input to 5 to 100 characters before it must be word characters or an
 * email.
 */
val USERNAME_PATTERN = """^(?=.{5,100}$)(\w+|$EMAIL_PATTERN)$"""

fun validEmail(email: String) = email.matches(EMAIL_PATTERN.toRegex())
fun validUsername(login: String) = login.matches(USERNAME_PATTERN.toRegex())

infix fun StringBuilder.plus(subj: Any?) = this.append(subj)

infix fun Int.of(measure: String) = "${this} ${measure.pluralize(this)}"

inline fun String.pluralize(amount: Int) = when(amount){
    1 -> this
    else -> "${this}s"
}

/**
 * Teens keep "th": 1 gives 1st, 22 gives 22nd, 13 and 111 give 13th and 111th.
 */
fun Int.ordinal(): String = when{
    this%10 in listOf(1, 2, 3) && !(this%100 in listOf(11, 12, 13)) -> "${this}${arrayOf("st", "nd", "rd")[this%10 - 1]}"
    else -> "${this}th"
}

inline fun String.partition(c: Char): Pair<String, String> {
    val idx = this.indexOf(c)
    // Splits at the first occurrence only, so "a=b=c" gives ("a", "b=c"). Without the character,
    // the second part is empty.
    return if (idx < 0 || idx > this.length-1) this to "" else this.substring(0, idx) to this.substring(idx+1)
}

/**
 * Throws NullPointerException when nothing matches or group 1 is null.
 */
fun matchingGroup(regexp: String, matcher: String): String = tryMatchingGroup(regexp, matcher)!!

/**
 * Returns group 1 of the first match, so the pattern needs a capturing group.
 */
fun tryMatchingGroup(regexp: String, matcher: String): String? {
    val m = Pattern.compile(regexp).matcher(matcher)
    return when(m.find()){
        false -> null
        else -> m.group(1)
    }
}

/**
 * Counts calendar days inclusively by moving the end one day later: the same day gives 1.
 */
fun daysBetween(d1: DateTime, d2: DateTime) = Days.daysBetween(d1.toLocalDate(), d2.toLocalDate().plusDays(1)).days
fun isSameDay(d1: DateTime, d2: DateTime) = d1.withTimeAtStartOfDay() == d2.withTimeAtStartOfDay()

/**
 * Quotes are stripped and a later duplicate key wins, e.g. attachment; filename="a.txt" maps
 * attachment to empty and filename to a.txt.
 */
fun String.parseHeader() =
        this.split(';')
        .map { val (key, value) = it.partition('='); key.trim() to value.trim().removePrefix("\"").removeSuffix("\"").removeSuffix("\"") }
        .toMap()

fun String.lastPathComponent(): String = this.substringAfterLast('/')

/**
 * Five items in slices of 2 give [[1,2],[3,4],[5]]. Empty input gives an empty list.
 */
fun <T> Iterable<T>.slice(sliceSize: Int): List<List<T>>{
    val answer = ArrayList<List<T>>()
    var current = ArrayList<T>()
    for(t in this){
        if(current.size == sliceSize){
            answer.add(current)
            current = ArrayList()
        }
        current.add(t)
    }
    if(current.isNotEmpty()) answer.add(current)
    return answer
}

/**
 * Concatenates body's results over consecutive batches in order. batchSize must be positive.
 */
fun <T, R> doBatch(batchSize: Int, input: List<T>, body: (List<T>) -> List<R>): List<R>{
    val results = ArrayList<R>()
    var local = input
    while(local.isNotEmpty()){
        results.addAll(body(local.take(batchSize)))
        local = local.drop(batchSize)
    }
    return results
}

fun String.isLong(): Boolean = try { this.toLong(); true } catch (e: Exception) { false }

fun String.decodeBase64() = Base64.decodeBase64(this)
fun ByteArray.encodeBase64() = Base64.encodeBase64String(this)

fun <T, K, V> Iterable<T>.groupAndMap(toKey: (T) -> K, toValue: (T) -> V) = this.groupBy(toKey).mapValues{it.value.map(toValue)}

fun Boolean?.orFalse() = this ?: false
fun Boolean?.orTrue() = this ?: true


/**
 * Null values are dropped and only values are URL-encoded, so a to "x y" plus b to null gives
 * a=x+y.
 */
@Suppress("UNCHECKED_CAST")
fun<T1, T2> Map<T1, T2>.serialize() = this.map{it.key to it.value}
            .filter { it.second != null }
            .map { it.first to java.net.URLEncoder.encode(it.second.toString(), "UTF-8") }
            .map {"${it.first}=${it.second}"}
            .joinToString("&")

/**
 * Keys stay raw while values are URL-decoded. A component without '=' maps to an empty value.
 */
fun parse(params: String): Map<String, String> {
    val map = HashMap<String, String>()
    val queryComponents: List<String> = params.split("&")
    for (component in queryComponents.filter{it.isNotEmpty()}) {
        val nvp: List<String> = component.split("=")

        if (nvp.size > 1) {
            map.put(nvp[0], nvp[1])
        } else {
            map.put(nvp[0], "")
        }
    }

    return map.mapValues {java.net.URLDecoder.decode(it.value, "UTF-8")}
}

// Zero-pads every number so that strings compare in numeric order
fun modifyStringNumbersToCompare(s: String): String {
    val p = Pattern.compile("\\d+")
    val m = p.matcher(s)
    val result = StringBuffer()
    while (m.find()) {
        // %05d is a minimum width, so "a7b123" becomes "a00007b00123" and longer runs stay
        // unchanged.
        m.appendReplacement(result, String.format("%05d", m.group().toBigInteger()))
    }
    return m.appendTail(result).toString()
}

val INVISIBLE_UNPRINTABLE_JUNK = Pattern.compile("[\\p{C}\\p{Z}]+")

/**
 * Each run of control or separator characters becomes one space.
 */
fun String.removeUnprintableSymbols(): String =
        INVISIBLE_UNPRINTABLE_JUNK
                .matcher(this.trim())
                .replaceAll(" ")
                .trim()

inline fun<D, T: D> Collection<T>.forEachOrOnce(o: D, operation: (D) -> Unit) = if(this.isEmpty()) operation(o) else this.forEach(operation)

fun averageDateTime(vararg dates: DateTime): DateTime {
    // Averages epoch milliseconds, then rounds to the nearest midnight in the default zone, where
    // noon or later moves to the next day. No arguments throws ArithmeticException.
    val average = DateTime(dates.fold(0L, {a ,b -> a + b.millis}) / dates.size)
    return if(average.hourOfDay >= 12) average.plusDays(1).withTimeAtStartOfDay() else average.withTimeAtStartOfDay()
}

// Builds a boolean full-text match query plus a regex for the words the full-text match cannot handle
fun String.prepareSqlMatchQuery(): Pair<String?, Regex?> {
    val minWordLengthToMatch = 3
    val parts = this.split("[\\p{Punct}\\s]+".toRegex()).filter { it.isNotEmpty() }
    val (okWords, tooShortWords) = parts.partition { it.length >= minWordLengthToMatch }
    // Each long word becomes a required prefix term, e.g. "foo bar" gives "+foo* +bar*". With no
    // long words the query is null.
    val match = if(okWords.isNotEmpty()) okWords.map{it.replace('@', '*')}.joinToString("* +", "+", "*") else null
    // Words shorter than three characters go into a case-insensitive regex instead, e.g. "ab"
    // gives (.*\s)?(\Qab\E).*.
    val checkRegexp: String? = (tooShortWords + okWords.filter{it.contains('@')}).
            takeIf { it.isNotEmpty() }?.map{Pattern.quote(it)}?.joinToString("|", "(.*\\s)?(", ").*")
    return match to checkRegexp?.toRegex(RegexOption.IGNORE_CASE)
}
