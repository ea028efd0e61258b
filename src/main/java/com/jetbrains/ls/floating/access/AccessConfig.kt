/*
 * Holds the global access rules in atomic references and judges requests against them. The three
 * rule lists start empty; checkRequest combines whitelist and blacklist, while
 * checkRequestWithPriority looks only at the priority list.
 */
package com.jetbrains.ls.floating.access

import com.jetbrains.ls.floating.state.License
import com.jetbrains.ls.requests.AbstractRequest
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

object AccessConfig {
    val blackList: AtomicReference<List<BaseRule>> = AtomicReference()
    val whiteList: AtomicReference<List<BaseRule>> = AtomicReference()
    val priorityList: AtomicReference<List<BaseRule>> = AtomicReference()
    val ldaps: AtomicReference<Map<String, LdapConfiguration>> = AtomicReference()

    var configPath: URL? = null
        set(value) {
            field = value
            accessConfig
        }

    init {
        blackList.set(emptyList())
        whiteList.set(emptyList())
        priorityList.set(emptyList())
    }

    fun checkRequest(request: AbstractRequest<*>, license: License): Boolean {
        // An empty whitelist admits everything; a non-empty one admits only requests that at least
        // one rule matches.
        val whiteListIsValid =
            if (!whiteList.get().any { rule -> rule.matches(request, license) } && whiteList.get().isNotEmpty()) {
                false
            } else {
                true
            }

        val blackListIsValid =
            if (blackList.get().any { rule -> rule.matches(request, license) }) {
                false
            } else {
                true
            }

        return whiteListIsValid && blackListIsValid
    }

    fun checkRequestWithPriority(request: AbstractRequest<*>, license: License?): Boolean {
        // With a null license, rules check only the build number and their own extra request
        // check, skipping product matching.
        if (priorityList.get().any { rule -> if (license != null) rule.matches(request, license) else rule.requestAllowed(request) }) {
            return true
        }
        return false
    }

}
