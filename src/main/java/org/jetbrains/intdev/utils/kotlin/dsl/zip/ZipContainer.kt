/*
 * Lets entries and subdirectories build their names from path within one archive.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.zip

interface ZipContainer {
    val archive: ZipArchive
    val path: String
}
