package com.jetbrains.account.util

/**
 * The signature schemes, under the name the ticket manager uses.
 */
typealias SignatureAlgorithm = SignatureScheme
