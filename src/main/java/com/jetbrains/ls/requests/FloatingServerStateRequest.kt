package com.jetbrains.ls.requests

import com.jetbrains.ls.responses.FloatingServerStateResponse
import dallalio.cache.Formats
import org.joda.time.DateTime

class FloatingServerStateRequest(
    var serverUID: String,
    var usage: String,
    var build: String
) : AbstractRequest<FloatingServerStateResponse>() {
    var time: String? = null
    var apiVersion: String? = null

    constructor() : this("", "", "")

    companion object {
        const val ACTION_NAME = "server_state.action"
    }

    override fun getActionName(): String = ACTION_NAME

    fun setTime(t: DateTime) {
        time = Formats.dateFormatter().print(t)
    }

    /**
     * Fills an unset time with the current moment and keeps it, so later calls and the sent
     * request report the same value instead of a fresh timestamp each time.
     */
    fun timeAsString(): String {
        if (time == null) {
            setTime(DateTime.now())
        }

        return time!!
    }
}
