/*
 * Stand-in for the patcher library's ApkUtils (app.morphe.patcher.apk), which no registry here
 * serves: it writes a patch result's dex files into an APK. No signing, no alignment.
 */
package app.morphe.patcher.apk

import app.morphe.patcher.PatcherResult
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object ApkUtils {
    /** Replaces or adds the result's dex files in [apk], keeping its other entries. */
    fun applyTo(result: PatcherResult, apk: File) {
        val dex = result.dexFiles.associateBy { it.name }
        val written = File(apk.path + ".tmp")
        ZipFile(apk).use { zip ->
            ZipOutputStream(written.outputStream()).use { out ->
                zip.entries().toList().filter { !it.isDirectory && it.name !in dex }.forEach { entry ->
                    out.putNextEntry(ZipEntry(entry.name))
                    zip.getInputStream(entry).use { it.copyTo(out) }
                }
                dex.forEach { (name, file) ->
                    out.putNextEntry(ZipEntry(name))
                    file.inputStream().use { it.copyTo(out) }
                }
            }
        }
        written.copyTo(apk, true)
        written.delete()
    }
}
