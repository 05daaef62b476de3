package fr.selnora.engine

import com.reandroid.apk.ApkBundle
import java.io.File
import java.nio.file.Path

/** Merges the split APKs of a folder into one APK. */
object Merger {
    fun merge(modules: Path, output: File) = ApkBundle().use { bundle ->
        bundle.loadApkDirectory(modules.toFile())
        bundle.mergeModules().use { it.writeApk(output) }
    }
}
