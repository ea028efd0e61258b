/*
 * Keeps this server's licence state in step with an upstream account service through repeated
 * calls that run one at a time on a single background thread. Each call reports every licence as
 * code, available and allocated counts. It passes the signed reply to processState, which
 * reschedules the next call after the reply's validation period. A failed call is logged and
 * retried after one minute. At start, created applies any saved state and schedules the first
 * call, and destroyed stops the executor.
 */
package com.jetbrains.ls.floating.upstream

import com.jetbrains.ls.floating.LSApplication
import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.floating.state.readState
import com.jetbrains.ls.floating.state.serverStateFile
import com.jetbrains.ls.floating.state.writeState
import com.jetbrains.ls.requests.FloatingServerStateRequest
import com.jetbrains.ls.responses.FloatingServerStateResponse
import com.jetbrains.ls.responses.ResponseCode
import com.jetbrains.account.util.ClientInfo
import com.jetbrains.ls.JBAPublicKeys
import com.jetbrains.ls.util.ResponseMarshaller
import com.jetbrains.ls.util.RpcUtil
import kara.ApplicationContext
import kara.ApplicationContextMonitor
import dallalio.utils.ifNotEmpty
import org.joda.time.DateTime
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.minutes

object CallHome : ApplicationContextMonitor {
    /**
     * One thread runs the scheduled calls, so two calls never run at once.
     */
    private var executors = Executors.newSingleThreadScheduledExecutor()
    var latestCommunication: DateTime? = null
    private var latestSuccessfulResponse = FloatingServerStateResponse()
    var errorMessage: String? = null
    val callingHome = AtomicInteger(0)
    fun schedule(millis: Long) {
        // With an empty server UID nothing is scheduled, so the call loop never starts.
        if (Server.serverUID.isNotEmpty()) {
            executors.schedule({
                // The count is raised before the work and lowered in finally, so isCallingHome
                // reports true only while a call is running.
                callingHome.incrementAndGet()
                try {

                    val licenses = arrayListOf<String>()
                    // Each entry is reported as code:available:allocated
                    Server.describeLicenses { _, code, _, available, allocated ->
                        licenses.add("${code}:${available}:${allocated}")
                    }
                    val request = FloatingServerStateRequest(Server.serverUID, licenses.joinToString(","), LSApplication.build)
                    request.salt = System.currentTimeMillis()
                    request.machineId = ClientInfo.getMachineId()
                    request.userName = ClientInfo.getUserName()
                    request.hostName = ClientInfo.getHostName()
                    request.productFamilyId = "LSRV"
                    val result = RpcUtil.executeRpcToJBA(request)
                    processState(result.fst, result.snd)
                } catch (e: Exception) {
                    logUpstreamError("Connection to JetBrains Account has failed. " + e.javaClass.getSimpleName() + " " + e.message, e)
                    // Retries after 60000 ms. A successful call instead schedules its successor
                    // from processState.
                    schedule(1.minutes.inWholeMilliseconds)
                } finally {
                    callingHome.decrementAndGet()
                }
            }, millis, TimeUnit.MILLISECONDS)
        }
    }

    fun isCallingHome(): Boolean = callingHome.get() > 0

    fun processState(response: FloatingServerStateResponse, xml: String) {
        // A zero period counts as unset and becomes 600000 ms, ten minutes.
        if (response.validationPeriod == 0L) {
            response.validationPeriod = 10L.minutes.inWholeMilliseconds
        }
        // Recorded for every reply, including replies that are not OK.
        latestCommunication = DateTime.now()
        if (response.responseCode == ResponseCode.OK) {
            writeState(xml)
            // Server data is reset only when the reply differs from the last OK reply, but the
            // lease is renewed on every OK reply.
            if (response.sameData(latestSuccessfulResponse).not()) {
                Server.resetData(response)
            }
            Server.updateLease(response.lease, response.leaseSignature)
            latestSuccessfulResponse = response
        }
        // The reply's message is logged whatever its code.
        logUpstreamError(response.message)
        schedule(response.validationPeriod)
    }

    /**
     * With an exception, the message is logged with its stack trace; otherwise only a non-empty
     * message is logged, all at info level. errorMessage is set from the message in every case.
     */
    internal fun logUpstreamError(message: String, e: Exception? = null) {
        when {
            e != null -> {
                Server.logger.info(message, e)
            }
            message.isNotEmpty() -> {
                Server.logger.info(message)
            }
            else -> {}
        }
        errorMessage = message.ifNotEmpty()
    }

    /**
     * At start the saved state is applied if it verifies against the account's key, like any
     * answer of the account; then the first call home is scheduled.
     */
    override fun created(context: ApplicationContext) {
        if (serverStateFile.isFile) {
            try {
                val xml = readState()
                RpcUtil.verifySignedContent(xml, JBAPublicKeys.createVerifyingSignature())
                processState(ResponseMarshaller.unmarshall(xml) as FloatingServerStateResponse, xml)
            } catch (e: Exception) {
                // A saved state that fails verification or parsing is only logged, and start-up
                // continues to the first call.
                Server.logger.warn("The saved server state is not applied: ${e.message}")
            }
        }
        schedule(0)
    }

    override fun destroyed(context: ApplicationContext) {
        // Cancels pending calls and interrupts one that is running.
        executors.shutdownNow()
    }
}
