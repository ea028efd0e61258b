/*
 * Collects log messages in a file and uploads them upstream about once an hour. append logs each
 * message and queues it, and a single writer thread appends queued messages to upstreamLogFile. A
 * scheduled task posts the file's content to the licence URL with the server UID and then empties
 * the file. Both the writer and the upload lock upstreamLogFile, so no message is appended between
 * the upload and the truncation.
 */
package com.jetbrains.ls.floating.upstream

import com.jetbrains.ls.floating.state.Server
import com.jetbrains.ls.floating.state.upstreamLogFile
import com.jetbrains.account.util.AccountServiceConfig
import dallalio.storage.putBytes
import kara.ApplicationContext
import kara.ApplicationContextMonitor
import org.slf4j.LoggerFactory
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object LogQueue : ApplicationContextMonitor {
    private val LOG = LoggerFactory.getLogger("Tickets")
    private val upstreamQueue = Executors.newSingleThreadScheduledExecutor()
    private val fileQueue = LinkedBlockingQueue<String>()
    private val fileQueueExecutor = Executors.newSingleThreadExecutor()
    override fun created(context: ApplicationContext) {
        // The first drain runs after one minute, then 60 minutes after each drain finishes.
        upstreamQueue.scheduleWithFixedDelay({
            try {
                drainQueue()
            } catch (e: Exception) {
                LOG.error("Error draining queue", e)
            }
        }, 1, 60, TimeUnit.MINUTES)
        fileQueueExecutor.submit(Runnable {
            while (true) {
                try {
                    fileQueue.take().apply {
                        synchronized(upstreamLogFile) {
                            // Text is appended exactly as given, with no separator added.
                            upstreamLogFile.appendText(this)
                        }
                    }
                } catch (ie: InterruptedException) {
                    // Rethrowing ends the loop, which lets shutdownNow stop the writer.
                    throw ie
                } catch (e: Exception) {
                    LOG.error("Error writing file", e)
                }
            }
        })
    }

    override fun destroyed(context: ApplicationContext) {
        upstreamQueue.shutdown()
        // The writer waits on an empty queue, so only an interrupt ends it.
        fileQueueExecutor.shutdownNow()
    }

    internal fun drainQueue() {
        synchronized(upstreamLogFile) {
            // An empty file skips the upload.
            if (upstreamLogFile.length() > 0) {
                putBytes("${AccountServiceConfig.getLicenseUrl()}/server/upload-logs?uid=${Server.serverUID}", upstreamLogFile.inputStream())
                upstreamLogFile.writeBytes(byteArrayOf())
            }
        }
    }

    fun append(message: String) {
        LOG.info(message)
        // The queue is unbounded, so offer does not block the caller.
        fileQueue.offer(message)
    }
}
