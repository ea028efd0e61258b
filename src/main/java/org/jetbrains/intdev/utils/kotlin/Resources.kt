/*
 * Resolves classpath resources to files or input streams.
 */
package org.jetbrains.intdev.utils.kotlin

import java.io.File
import java.io.FileInputStream

object Resources {
    /**
     * Throws NullPointerException if the resource is missing.
     */
    fun getFile(file: String) = File(javaClass.classLoader.getResource(file)!!.file)
    fun getStream(file: String) = FileInputStream(getFile(file))
}
