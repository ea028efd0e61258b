/*
 * Directory scope: the same archive plus a path prefix ending in a slash.
 */
package org.jetbrains.intdev.utils.kotlin.dsl.zip

class ZipDirectory internal constructor(override val archive: ZipArchive, override val path: String) : ZipContainer
