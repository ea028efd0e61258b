/*
 * Holds shared string constants: a marker, message prefixes and the names of server-state XML
 * files.
 */
package app.cache

object ServerStateMessages {
    const val marker = "<!!!>"
    const val serverStatePrefix = "Server state for Server #"
    const val callHomePrefix = "CallHomeRequest from Server #"

    const val serverStateFile = "server-state.xml"

    const val serverStateResponseFile = "server-state-response.xml"
}
