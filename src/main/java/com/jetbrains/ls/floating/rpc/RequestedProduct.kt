package com.jetbrains.ls.floating.rpc

import com.jetbrains.ls.requests.ObtainTicketRequest

fun requestedProduct(request: ObtainTicketRequest): String = RequestUtils.productCode(request)

fun requestedVersion(request: ObtainTicketRequest): Int = request.versionNumber

/**
 * The machine and address a ticket is asked from.
 */
fun ObtainTicketRequest.keyOf(): String = "$machineId@$ip"
