// Patches of the first test bundle; the tests put FirstKt into a jar.
package fr.selnora.engine.bundle

import app.morphe.patcher.patch.Compatibility
import app.morphe.patcher.patch.Option
import app.morphe.patcher.patch.Patch
import java.io.File
import kotlin.reflect.typeOf

/**
 * These options live at module level. Each patch reads .value when it runs, so it sees the value
 * the engine set through that patch's options map.
 */
private val count = Option<Long>(typeOf<Long>())
private val items = Option<List<String>>(typeOf<List<String>>())
private val text = Option<String>(typeOf<String>())

/**
 * Dex and Label both depend on Base. The patcher runs dependencies first and runs each patch only
 * once.
 */
val base = Patch<Unit>("Base") { File(it, "classes.dex").appendText("base;") }
val dex = Patch<Unit>("Dex", setOf(base), options = mapOf("count" to count, "items" to items)) {
    File(it, "classes.dex").appendText("dex ${count.value!! * 2} ${items.value!!.joinToString("/")};")
}
val label = Patch<Unit>("Label", setOf(base), listOf(Compatibility("fr.exemple")), mapOf("text" to text)) {
    File(it, "res/label.txt").apply { parentFile.mkdirs() }.writeText(text.value!!)
}
/**
 * Ailleurs and the two Double patches feed the selection refusals. Panne throws on purpose. Lent
 * sleeps 1.5 s so that a job can be caught while it runs.
 */
val elsewhere = Patch<Unit>("Ailleurs", compatibility = listOf(Compatibility("fr.autre"))) {}
val twinA = Patch<Unit>("Double") {}
val twinB = Patch<Unit>("Double") {}
val broken = Patch<Unit>("Panne") { throw IllegalStateException("panne voulue") }
val needsA = Patch<Unit>("Besoin A", setOf(broken)) {}
val needsB = Patch<Unit>("Besoin B", setOf(broken)) {}
val slow = Patch<Unit>("Lent") { Thread.sleep(1500) }
