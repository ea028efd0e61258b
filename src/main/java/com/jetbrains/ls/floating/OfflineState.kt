package com.jetbrains.ls.floating

import com.jetbrains.ls.JBAPublicKeys
import com.jetbrains.ls.responses.FloatingServerStateResponse
import com.jetbrains.ls.util.RpcUtil
import com.jetbrains.ls.util.VerificationFailedException

/**
 * Whether an offline state's lease is signed by the account service.
 */
fun verifyOfflineState(state: FloatingServerStateResponse): Boolean = try {
    RpcUtil.verifySignature(state.lease, state.leaseSignature, JBAPublicKeys.createVerifyingSignature())
    true
} catch (e: VerificationFailedException) {
    false
}
