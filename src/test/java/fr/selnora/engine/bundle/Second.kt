// The patch of the second test bundle; the tests put SecondKt into a jar.
package fr.selnora.engine.bundle

import app.morphe.patcher.patch.Option
import app.morphe.patcher.patch.Patch
import java.io.File
import kotlin.reflect.typeOf

private val suffix = Option<String>(typeOf<String>())

val extra = Patch<Unit>("Extra", options = mapOf("suffix" to suffix)) { File(it, "classes.dex").appendText("extra ${suffix.value};") }
