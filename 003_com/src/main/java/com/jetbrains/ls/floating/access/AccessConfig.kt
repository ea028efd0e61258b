package com.jetbrains.ls.floating.access

import com.jetbrains.ls.floating.license.LicenseKey
import com.jetbrains.ls.requests.AbstractRequest
import dallalio.ldap.LdapConfiguration
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

object AccessConfig {
    val blackList = AtomicReference<List<BaseRule>>()
    val whiteList = AtomicReference<List<BaseRule>>()
    val priorityList = AtomicReference<List<BaseRule>>()

    val ldaps = AtomicReference<Map<String, LdapConfiguration>>()

    init {
        blackList.set(listOf())
        whiteList.set(listOf())
        priorityList.set(listOf())
    }

    var configPath: URL? = null
        set(value) {
            field = value
            // evaluates the access configuration for the new path
            accessConfig
        }

    fun checkRequest(request: AbstractRequest<*>, license: LicenseKey): Boolean {
        // An empty whitelist admits every request; otherwise at least one rule must match.
        val whitelistPassed = whiteList.get().isEmpty() || whiteList.get().any { it.matches(request, license) }
        val blacklistNotPassed = blackList.get().any { it.matches(request, license) }
        // Any blacklist match rejects the request, even one the whitelist admitted.
        return !blacklistNotPassed && whitelistPassed
    }

    fun checkRequestWithPriority(request: AbstractRequest<*>, license: LicenseKey?): Boolean {
        // Without a license only requestAllowed is checked; an empty priority list rejects every
        // request.
        return priorityList.get().any { rule -> license?.let { rule.matches(request, it) } ?: rule.requestAllowed(request) }
    }
}
