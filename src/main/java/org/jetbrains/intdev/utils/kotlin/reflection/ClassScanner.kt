/*
 * Turns a dotted package prefix into a resource path and collects the .class names under it from
 * every matching folder or jar on the loader, then loads each one as a Class. Names pass through
 * one ordered set, so a class found in two roots is loaded once. filterIsAssignable can then
 * narrow the result to subtypes of a given type.
 */
package org.jetbrains.intdev.utils.kotlin.reflection

import java.io.File
import java.net.JarURLConnection
import java.net.URLDecoder
import java.util.jar.JarFile

/**
 * Finds the classes under a package prefix, in class folders and in jars.
 */
object ClassScanner {
    fun scanForClasses(loader: ClassLoader, prefix: String): List<Class<*>> {
        val path = prefix.replace('.', '/').trim('/')
        val names = LinkedHashSet<String>()
        for (url in loader.getResources(path)) {
            when (url.protocol) {
                "file" -> {
                    val root = File(URLDecoder.decode(url.path, "UTF-8"))
                    root.walkTopDown().filter { it.isFile && it.name.endsWith(".class") }.forEach {
                        // Folder files are rebuilt relative to the root and prefixed with path, so
                        // they take the same slash form as jar entry names.
                        names.add("$path/${it.relativeTo(root).invariantSeparatorsPath}")
                    }
                }
                "jar" -> {
                    val jar: JarFile = (url.openConnection() as JarURLConnection).jarFile
                    jar.entries().asSequence()
                        .filter { it.name.startsWith("$path/") && it.name.endsWith(".class") }
                        .forEach { names.add(it.name) }
                }
            }
        }
        // Classes load without initialization, and a name that fails to load is dropped.
        return names
            .map { it.removeSuffix(".class").replace('/', '.') }
            .filter { !it.endsWith("module-info") && !it.endsWith("package-info") }
            .mapNotNull { runCatching { Class.forName(it, false, loader) }.getOrNull() }
    }
}

/**
 * The classes that can be assigned to T.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T> List<Class<*>>.filterIsAssignable(): List<Class<out T>> =
    filter { T::class.java.isAssignableFrom(it) } as List<Class<out T>>
