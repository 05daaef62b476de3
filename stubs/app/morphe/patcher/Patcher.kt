/*
 * Stand-in for the patcher library's Patcher (app.morphe.patcher), which no registry here serves:
 * it decodes an APK by extracting its entries into the workspace, runs the patches on those files
 * and reports which files they changed. No smali, no resource decoding.
 */
package app.morphe.patcher

import app.morphe.patcher.patch.Patch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.io.Closeable
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class PatcherConfig(val apkFile: File, val workspace: File, val baseTempDir: File)

class PatchResult(val patch: Patch<*>, val exception: Exception? = null)

/** The changed dex files, and an APK rebuilt from the workspace when other files changed. */
class PatcherResult(val dexFiles: List<File>, val resources: Resources) {
    class Resources(val resourcesApk: File?)
}

class Patcher(private val config: PatcherConfig) : Closeable {
    private val patches = linkedSetOf<Patch<*>>()
    private val original = ZipFile(config.apkFile).use { zip ->
        zip.entries().toList().filter { !it.isDirectory }.associate { entry -> entry.name to zip.getInputStream(entry).use { it.readBytes() } }
    }

    init {
        original.forEach { (name, bytes) -> File(config.workspace, name).apply { parentFile.mkdirs() }.writeBytes(bytes) }
    }

    operator fun plusAssign(patches: Set<Patch<*>>) {
        this.patches += patches
    }

    /** Runs every patch once, dependencies first; a patch that throws ends the run. */
    operator fun invoke(): Flow<PatchResult> = flow {
        val ordered = linkedSetOf<Patch<*>>()
        fun order(patch: Patch<*>) {
            if (patch in ordered) return
            patch.dependencies.forEach(::order)
            ordered += patch
        }
        patches.forEach(::order)
        for (patch in ordered) {
            val exception = try {
                patch.execute(config.workspace)
                null
            } catch (e: Exception) {
                e
            }
            emit(PatchResult(patch, exception))
            if (exception != null) return@flow
        }
    }

    fun get(): PatcherResult {
        val files = config.workspace.walk().filter { it.isFile }.associateBy { it.relativeTo(config.workspace).invariantSeparatorsPath }
        val changed = files.filter { (name, file) -> original[name]?.contentEquals(file.readBytes()) != true }
        val (dex, other) = changed.keys.partition { it.endsWith(".dex") && '/' !in it }
        val resourcesApk = if (other.isEmpty() && files.keys.containsAll(original.keys)) null else
            File(config.baseTempDir, "resources.apk").also { apk ->
                apk.parentFile.mkdirs()
                ZipOutputStream(apk.outputStream()).use { zip ->
                    files.toSortedMap().forEach { (name, file) ->
                        zip.putNextEntry(ZipEntry(name))
                        file.inputStream().use { it.copyTo(zip) }
                    }
                }
            }
        return PatcherResult(dex.map { files.getValue(it) }, PatcherResult.Resources(resourcesApk))
    }

    override fun close() {
        config.workspace.deleteRecursively()
    }
}
