/*
 * Reads groups of suspected duplicate customers from private_dups.csv and decides, per group,
 * whether all customer names agree. Each entry is parsed into a normalized name and a code, and
 * names are compared word by word with nickname and prefix rules. Agreeing groups add merge pairs
 * to mergelist.csv, and every other group is printed for manual handling. Running totals are
 * printed at the end.
 */
import java.io.File
import dallalio.utils.isLong

fun main(args: Array<String>) {
    var mergedGroups = 0
    var unmergedGroups = 0
    var mergedCustomers = 0
    val mergelist = StringBuffer()
    File("private_dups.csv").forEachLine { line ->
        val (countStr, ec) = line.partition(',')
        val (namesStr, custs) = ec.partition(',')
        // The quoted list is split on every comma, and each entry is expected to look like "Name
        // [code]".
        val customers = custs.removeSurrounding("\"").split(',')
        // Reduce keeps the first name while each later one matches it, so every name is compared
        // with the first, not with each other. After one miss, "---" is carried forward.
        val commonName = customers
            .map { it.customerNameAndCode().first }
            .reduce { c1, c2 -> if (namesEqual(c1, c2)) c1 else "---" }
        if (commonName == "---") {
            println("--- CANNOT MERGE ---")
            for (c in customers) {
                val (name, code) = c.customerNameAndCode()
                println("$code, $name")
            }
            unmergedGroups++
            println()
        } else {
            mergedGroups++
            mergedCustomers += countStr.toInt()
            // Codes must be numeric or toInt throws. Sorted, the smallest becomes the target:
            // codes 7,3,9 give "3,7" and "3,9".
            val codes = customers.map { it.customerNameAndCode().second.toInt() }.sortedBy { it }
            // A single-customer group writes no pairs.
            for (i in 1 until codes.size) {
                mergelist.append("${codes[0]},${codes[i]}\n")
            }
        }
    }
    println("Merged $mergedGroups groups of total $mergedCustomers customers")
    println("Cannot merge $unmergedGroups groups")
    File("mergelist.csv").writeText(mergelist.toString())
} 

/**
 * Both names are lowercased and split on spaces, and every word of one is compared with every word
 * of the other. Two or more matching pairs mean the names are equal, so a one-word name never
 * matches.
 */
fun namesEqual(a: String, b: String): Boolean {
    val awords = a.toLowerCase().split(' ')
    val bwords = b.toLowerCase().split(' ')
    var matchCount = 0
    for (aw in awords)
        for (bw in bwords)
            if (sameWord(aw, bw))
                // Every word pair counts, so a repeated word counts twice. "Matt Smith" against
                // "Matthew Smith" scores 2.
                matchCount++
    return matchCount >= 2
}

fun sameWord(a: String, b: String): Boolean {
    // Replacing "y" with "iy" makes "ryan" equal "riyan".
    if (a == b || a.replace("y", "iy") == b || b.replace("y", "iy") == a) return true
    // A prefix counts as the same word: "al" matches "alexander".
    if (b.startsWith(a) || a.startsWith(b)) return true
    // Pairs match in either order.
    for ((a1, b1) in names) if (a1 == a && b1 == b || a1 == b && b1 == a) return true
    return false
}


/**
 * Each pair holds a short and a long form, which sameWord checks only as exact lowercase words.
 */
val names = listOf(
        "matt" to "matthew",
        "nick" to "nicholas",
        "zach" to "zachary",
        "zack" to "zackery",
        "bill" to "william",
        "will" to "william",
        "vern" to "laverne",
        "chirs" to "chirstopher",
        "tom" to "thomas",
        "tim" to "timothy",
        "dave" to "david",
        "mike" to "michael",
        "steve" to "stephen",
        "steve" to "steven",
        "luke" to "lukas",
        "alex" to "alexander",
        "alex" to "alexey",        
        "sam" to "samuel",
        "rich" to "richard",
        "bob" to "robert",
        "rob" to "robert",
        "ron" to "ronald",
        "rob" to "robin",
        "randy" to "randall",
        "andy" to "andrew",
        "tony" to "anothony",
        "marty" to "martin",
        "stas" to "stanislav",
        "max" to "maxim",
        "maksim" to "maxim",
        "luwig" to "ludwig",
        "alexandr" to "alexander",
        "yuri" to "yury", 
        "brandi" to "brandenholt"
    )

/**
 * The split is at the first '[', and the code is the trimmed text after it with a trailing "]"
 * removed.
 */
fun String.customerNameAndCode(): Pair<String, String> {
    // Without '[', the code is empty and the later toInt throws.
    val (a, b) = this.partition('[')
    val code = b.removeSuffix("]").trim()
    val name = a.normalizeName()
    return name to code
}

fun String.partition(sep: Char): Pair<String, String> {
    val index = this.indexOf(sep)
    return if (index < 0)
        Pair(this, "")
    else
        Pair(substring(0, index), substring(index+1))    
}

/**
 * A space is added before "(" so a bracketed word like "(old)" stands alone and is then dropped.
 * The suffixes are removed in order, so "smith21" becomes "smith".
 */
fun String.normalizeName(): String {
    return replace("-", " ")
        .replace("O'", "O")
        .replace("(", " (")
        .replace("ö", "oe")
        .replace("ü", "ue")
        .replace("ä", "ae")
        .replace("á", "a")
        .replace("é", "e")
        .replace("ø", "o")
        .replace("ń", "n")
        .replace("æ", "e")
        .replace("å", "aa")
        .replace("ß", "ss")
        .replace("ł", "l")
        .replace("ķ", "k")
        .replace("ś", "s")
        .replace("ï", "i")
        .replace("í", "i")
        .replace("š", "s")
        .split(' ')
        .filter { !it.isEmpty() && !it.isLong() && !(it.startsWith('(') && it.endsWith(')')) }
        .map { it.removeSuffix("1").removeSuffix("2").removeSuffix("3") }
        .joinToString(" ")
}
