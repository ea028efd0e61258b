package com.jetbrains.ls.responses

/**
 * A message for the dashboard. Internal messages are the server's own (not sent by the account
 * service); metadata tells the part that added it.
 */
data class InfoMessage(
    var level: String = INFO,
    var msg: String = "",
    var internal: Boolean = false,
    var metadata: String? = null
) {
    companion object {
        const val INFO = "info"
        const val WARN = "warning"
        const val ERROR = "danger"

        const val ACCESS_CONFIG_METADATA_KEY = "access-config"
        const val ACCESS_CONFIG_METADATA_WARN = "$ACCESS_CONFIG_METADATA_KEY.warn"
        const val ACCESS_CONFIG_METADATA_ERROR = "$ACCESS_CONFIG_METADATA_KEY.error"

        fun info(msg: String, internal: Boolean, metadata: String? = null) = InfoMessage(INFO, msg, internal, metadata)
        fun warn(msg: String, internal: Boolean, metadata: String? = null) = InfoMessage(WARN, msg, internal, metadata)
        fun error(msg: String, internal: Boolean, metadata: String? = null) = InfoMessage(ERROR, msg, internal, metadata)
    }
}
