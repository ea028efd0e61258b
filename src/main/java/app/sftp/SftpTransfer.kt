/*
 * Downloads named files from one remote directory over SFTP with password login, checking the
 * server against a supplied host key. Both public downloads go through transferFiles, which opens
 * a fresh session and channel per call, runs a per-file operation on each remote/local path pair,
 * then closes channel and session. A shared monitor logs each transfer's start.
 */
package app.sftp

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpProgressMonitor
import storage.Storage
import java.io.ByteArrayInputStream
import java.io.File
import org.slf4j.LoggerFactory

class SftpTransfer(private val username: String,
                   private val password: String,
                   private val hostname: String,
                   hostKey: String) {
    private val logger = LoggerFactory.getLogger(SftpTransfer::class.java)
    /**
     * The host key text is loaded as known-hosts content, which JSch checks the server's key
     * against when connecting.
     */
    private val jsch = JSch().apply { setKnownHosts(ByteArrayInputStream(hostKey.toByteArray())) }
    /**
     * Milliseconds, for the channel connect and the session socket timeout respectively.
     */
    private val connectTimeout = 10000
    private val sessionTimeout = 30000
    private val progressMonitor = ProgressLogger()

    fun downloadFiles(remoteDir: String, targetDir: String, filenames: List<String>, targetStorage: Storage): List<String> {
        return transferFiles(remoteDir, targetDir, filenames) { sftp, from, to ->
            if (targetStorage.load(to) != null) {
                logger.info("File $to already exists, skipping...")
            }
            else {
                sftp.get(from, progressMonitor).use {
                    targetStorage.store(to, it)
                }
            }
        }
    }

    fun downloadFilesToDirectory(remoteDir: String, localDir: String, filenames: List<String>, mode: Int): List<String> {
        // Returns before creating the directory or opening any connection.
        if (filenames.isEmpty()) return emptyList()

        val dirToCreate = File(localDir)
        if (dirToCreate.exists() && !dirToCreate.isDirectory) error("$localDir must be a directory!")
        else if (!dirToCreate.exists()) dirToCreate.mkdir()

        // The mode goes straight to ChannelSftp.get, for example ChannelSftp.OVERWRITE or RESUME.
        return transferFiles(remoteDir, localDir, filenames) { sftp, from, to -> sftp.get(from, to, progressMonitor, mode) }
    }

    private fun transferFiles(remoteDir: String, targetDir: String, filenames: List<String>, op: (ChannelSftp, String, String) -> Unit): List<String> {
        var session: Session? = null
        var channel: ChannelSftp? = null
        try {
            val connectedSession = jsch.getSession(username, hostname)
            connectedSession.setPassword(password)
            connectedSession.timeout = sessionTimeout
            connectedSession.connect()
            // Assigned only after connect succeeds, so the finally block never disconnects a
            // session whose connect threw; the channel follows the same rule.
            session = connectedSession
            val sftp = connectedSession.openChannel("sftp") as ChannelSftp
            sftp.connect(connectTimeout)
            channel = sftp

            // Results follow the order of filenames: remoteDir "in", targetDir "out" and "a.csv"
            // give "in/a.csv" read into "out/a.csv". A failure aborts the remaining files and
            // propagates after cleanup.
            return filenames.map { filename ->
                val remotePath = "$remoteDir/$filename"
                val localPath = "$targetDir/$filename"
                // Transfers to the same local path run one at a time
                synchronized(localPath.intern()) {
                    op(sftp, remotePath, localPath)
                }
                localPath
            }
        }
        finally {
            channel?.exit()
            session?.disconnect()
        }
    }

    /**
     * Inner so it can log through the enclosing logger.
     */
    inner class ProgressLogger: SftpProgressMonitor {
        override fun init(op: Int, src: String, dest: String, max: Long) {
            // Any code other than GET or PUT throws from inside the transfer.
            val operation = when (op) {
                SftpProgressMonitor.GET -> "Getting"
                SftpProgressMonitor.PUT -> "Putting"
                else -> error("Unknown operation code: $op")
            }

            logger.info("$operation file: $src to $dest, length = $max bytes")
        }

        override fun end() = Unit

        /**
         * Returning true lets the transfer continue; false would cancel it.
         */
        override fun count(count: Long): Boolean = true
    }
}
