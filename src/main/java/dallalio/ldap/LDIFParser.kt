package dallalio.ldap

import java.net.URL
import dallalio.utils.decodeBase64
import dallalio.utils.partition

// Entries are separated by blank lines; a value written after "::" is Base64-encoded.
fun parseLDIF(url: String): Sequence<Map<String, String>> {
  val reader = URL(url).openStream().reader().buffered()
  val lines = reader.lineSequence().iterator()
  return sequence {
    while (lines.hasNext()) {
      val answer = hashMapOf<String, String>()
      var line: String
      while (lines.hasNext().also { line = if (it) lines.next() else "" } && line.isNotEmpty()) {
        val (key, value) = line.partition(':')
        answer[key] = if (value.startsWith(':')) value.removePrefix(":").trim().decodeBase64().toString(Charsets.UTF_8) else value.trim()
      }
      yield(answer)
    }
    reader.close()
  }
}

fun main(args: Array<String>) {
  parseLDIF("file:///Users/someuser/Documents/slapcat_master_all.ldif.dump.txt").take(50).forEach { println(it) }
}
