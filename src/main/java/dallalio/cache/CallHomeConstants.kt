/*
 * Holds shared string constants: two message prefixes, two XML file names and one delimiter.
 */
package dallalio.cache

object CallHomeConstants {
    const val serverStatePrefix = "Server state for Server #"
    const val callHomeRequestPrefix = "CallHomeRequest from Server #"
    const val serverStateFileName = "server-state.xml"
    const val serverStateResponseFileName = "server-state-response.xml"
    const val delimiter = "<!!!>"
}
