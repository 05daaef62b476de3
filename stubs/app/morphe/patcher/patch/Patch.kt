/*
 * Stand-in for the patcher library's patch API (app.morphe.patcher.patch), which no registry here
 * serves: patches, their options and the loading of patch bundles, with only the members that the
 * engine calls.
 */
package app.morphe.patcher.patch

import java.io.File
import java.lang.reflect.Modifier
import java.net.URLClassLoader
import java.util.jar.JarFile
import kotlin.reflect.KType

/** An option of Kotlin type [type], holding the value that was set. */
class Option<T>(val type: KType, var value: T? = null)

/** The options of a patch by key; `options[key] = value` sets that option's value. */
class Options(private val options: Map<String, Option<*>>) : Map<String, Option<*>> by options {
    @Suppress("UNCHECKED_CAST")
    operator fun set(key: String, value: Any?) {
        (options.getValue(key) as Option<Any?>).value = value
    }
}

class Compatibility(val packageName: String?)

/** A patch whose [execute] block acts on the files of the decoded APK, in the workspace folder. */
class Patch<C>(
    val name: String?,
    val dependencies: Set<Patch<*>> = emptySet(),
    val compatibility: List<Compatibility>? = null,
    options: Map<String, Option<*>> = emptyMap(),
    val execute: (File) -> Unit,
) {
    val options = Options(options)
}

class PatchBundle(val byPatchesFile: Map<File, Set<Patch<*>>>)

/**
 * Loads the patches of each bundle. This JVM can't run dex, so each bundle is opened as a jar, and
 * the Patch values that its classes expose, as public static fields or getters, are collected.
 */
@Suppress("UNUSED_PARAMETER")
fun loadPatchesFromDex(patchesFiles: Set<File>, optimizedDexDirectory: File? = null) = PatchBundle(patchesFiles.associateWith { file ->
    val loader = URLClassLoader(arrayOf(file.toURI().toURL()), Patch::class.java.classLoader)
    val classes = JarFile(file).use { jar -> jar.entries().toList().map { it.name }.filter { it.endsWith(".class") } }
        .map { loader.loadClass(it.removeSuffix(".class").replace('/', '.')) }
    classes.flatMap { type ->
        type.fields.filter { Modifier.isStatic(it.modifiers) }.map { it.get(null) } +
            type.methods.filter { Modifier.isStatic(it.modifiers) && it.parameterCount == 0 }.map { it.invoke(null) }
    }.filterIsInstance<Patch<*>>().toSet()
})
