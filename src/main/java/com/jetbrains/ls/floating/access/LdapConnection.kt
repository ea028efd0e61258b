/*
 * Runs a block on an LDAP connection and closes the connection afterwards, whether the block
 * returns or throws.
 */
package com.jetbrains.ls.floating.access

import org.ldaptive.Connection

inline fun <R> Connection.use(block: (Connection) -> R): R {
    var exception: Throwable? = null
    try {
        return block(this)
    } catch (e: Throwable) {
        exception = e
        throw e
    } finally {
        when {
            exception == null -> close()
            else ->
                try {
                    close()
                } catch (closeException: Throwable) {
                    // A failing close must not hide the block's exception, so it is attached as
                    // suppressed.
                    exception.addSuppressed(closeException)
                }
        }
    }
}
