/*
 * Exercises EngineService end to end through Client, with bundles built from the compiled First
 * and Second classes and tiny APKs zipped into a temporary folder. Each test sends a recipe and
 * checks the replies by what: 2 carries progress, 3 comes on the successful runs, 4 carries an
 * error and 5 carries events. Results are checked by reading entries back from out.apk, whose
 * classes.dex is a text that each patch appends to.
 */
package fr.selnora.engine

import android.os.Bundle
import fr.selnora.shared.Journal
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class EngineServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * JUnit builds a new instance per test method, so each test gets its own Client and service.
     */
    private val client = Client()
    /**
     * Lazy because the TemporaryFolder rule creates its root only when the test starts, after the
     * fields are initialised.
     */
    private val output by lazy { tmp.newFile("out.apk") }

    private fun zip(name: String, entries: Map<String, ByteArray>) = File(tmp.root, name).also { file ->
        ZipOutputStream(file.outputStream()).use { out -> entries.forEach { (entry, bytes) -> out.putNextEntry(ZipEntry(entry)); out.write(bytes) } }
    }

    /**
     * For example, bundle("First") packs fr/selnora/engine/bundle/FirstKt.class from the test
     * classpath into First.mpp. The loader then collects the Patch values exposed by its static
     * getters.
     */
    private fun bundle(name: String) = zip("$name.mpp", mapOf("fr/selnora/engine/bundle/${name}Kt.class" to
        javaClass.classLoader!!.getResourceAsStream("fr/selnora/engine/bundle/${name}Kt.class")!!.readBytes()))

    /**
     * The manifest is just two bytes, and classes.dex starts as the text dex; that the patches
     * append to.
     */
    private fun apk() = zip("app.apk", mapOf("AndroidManifest.xml" to byteArrayOf(3, 0), "classes.dex" to "dex;".toByteArray()))

    /**
     * selection names the patches to apply, and options maps each patch name to its option values.
     */
    private fun recipe(vararg selection: String, options: JSONObject = JSONObject()) = JSONObject()
        .put("engine", "7664534c076365206d483b5e089bef9d22b71eed674361987bbcf532bacb975b").put("package", "fr.exemple")
        .put("selection", JSONArray(selection.toList())).put("options", options)

    private fun entry(name: String) = ZipFile(output).use { zip -> zip.getEntry(name)?.let { String(zip.getInputStream(it).readBytes()) } }

    /**
     * count is a JSON int that the Dex patch reads as a Long and doubles, so 3 gives "dex 6 a/b;".
     */
    private val options = JSONObject().put("Dex", JSONObject().put("count", 3).put("items", JSONArray(listOf("a", "b"))))
        .put("Label", JSONObject().put("text", "Bonjour"))

    @Test
    fun patchesOneApk() {
        val replies = client.run(recipe("Dex", "Label", options = options), apk(), listOf(bundle("First")), output)
        // Base is never selected but runs once, first, as a dependency of both Dex and Label. That
        // gives "dex;base;dex 6 a/b;". A single 3 with no 4 means the run succeeded.
        assertTrue(replies.texts(2, "progress").containsAll(listOf("Base", "Dex", "Label")))
        assertEquals(listOf(3), replies.filter { it.what in 3..4 }.map { it.what })
        assertEquals("dex;base;dex 6 a/b;", entry("classes.dex"))
        assertEquals("Bonjour", entry("res/label.txt"))
    }

    @Test
    fun mergesSplitsThenPatches() {
        // The APKs come from aapt, so the merge gets a real binary manifest. This test needs aapt
        // and the framework-res.apk at that host path.
        val dir = tmp.newFolder("raw").also { File(it, "classes.dex").writeText("dex;") }
        fun aapt(name: String, manifest: String, vararg raw: String) = File(tmp.root, name).also { apk ->
            val xml = File(tmp.newFolder(), "AndroidManifest.xml").apply { writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"fr.exemple\" $manifest</manifest>") }
            val process = ProcessBuilder("aapt", "package", "-M", xml.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path, *raw).inheritIO().start()
            assertEquals(0, process.waitFor())
        }
        val base = aapt("base.apk", "><application><activity android:name=\".A\" android:exported=\"true\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity></application>", dir.path)
        val split = aapt("split.apk", "split=\"config.fr\"><application android:hasCode=\"false\"/>")
        val splits = zip("app.apks", mapOf("base.apk" to base.readBytes(), "split_config.fr.apk" to split.readBytes(), "toc.pb" to byteArrayOf(1)))
        val replies = client.run(recipe("Dex", options = options), splits, listOf(bundle("First")), output)
        // take(1) checks that the split merge is reported before any patch progress.
        assertEquals(listOf("Fusion des splits"), replies.texts(2, "progress").take(1))
        assertEquals(listOf(3), replies.filter { it.what in 3..4 }.map { it.what })
        assertEquals("dex;base;dex 6 a/b;", entry("classes.dex"))
        assertNotNull(entry("AndroidManifest.xml"))
    }

    @Test
    fun pairsBundlesByIndex() {
        // Entry i of bundles gives the selection and options for the bundle file at index i: Dex
        // comes from First and Extra from Second.
        val recipe = recipe().put("bundles", JSONArray()
            .put(JSONObject().put("selection", JSONArray(listOf("Dex"))).put("options", options))
            .put(JSONObject().put("selection", JSONArray(listOf("Extra"))).put("options", JSONObject().put("Extra", JSONObject().put("suffix", "fin")))))
        val replies = client.run(recipe, apk(), listOf(bundle("First"), bundle("Second")), output)
        assertEquals(listOf(3), replies.filter { it.what in 3..4 }.map { it.what })
        // Extra, from the second bundle, runs after Dex, so its text ends classes.dex.
        assertTrue(entry("classes.dex")!!.endsWith("extra fin;") && "dex 6 a/b;" in entry("classes.dex")!!)
    }

    @Test
    fun refusesBadRequests() {
        val first = listOf(bundle("First"))
        // Each bad request must yield exactly one error reply.
        fun error(recipe: JSONObject, source: File = apk()) = client.run(recipe, source, first, output).texts(4, "error").single()!!
        assertTrue(error(recipe("Dex").put("engine", "0".repeat(64))).startsWith("CLI non prise en charge"))
        // Ailleurs is compatible only with fr.autre, not the recipe's fr.exemple. Double matches
        // two patches. Both get the same refusal.
        assertEquals("Sélection absente ou ambiguë pour cette source", error(recipe("Ailleurs")))
        assertEquals("Sélection absente ou ambiguë pour cette source", error(recipe("Double")))
        // An archive holding only toc.pb has no APK to merge.
        assertEquals("Archive de splits invalide", error(recipe("Dex"), zip("vide.apks", mapOf("toc.pb" to byteArrayOf(1)))))
        // No refused request writes to the output.
        assertEquals(0L, output.length())
    }

    @Test
    fun reportsTheFailingPatch() {
        // Both selected patches depend on Panne, which throws. The error reply must name Panne,
        // keep the recipe's source_id and list both patches as required_by_selected.
        val recipe = recipe().put("bundles", JSONArray().put(JSONObject().put("selection", JSONArray(listOf("Besoin A", "Besoin B"))).put("source_id", "communauté")))
        val replies = client.run(recipe, apk(), listOf(bundle("First")), output)
        val error = replies.single { it.what == 4 }.data
        assertEquals("Panne", error.getString("patch"))
        assertTrue(error.getString("stacktrace")!!.contains("panne voulue"))
        val failure = JSONObject(error.getString("patch_failure")!!)
        assertEquals("panne voulue", failure.getString("reason"))
        assertEquals("communauté", failure.getJSONObject("patch").getString("source_id"))
        assertEquals(setOf("Besoin A", "Besoin B"), failure.getJSONObject("patch").getJSONArray("required_by_selected").strings().toSet())
        val events = JSONArray(replies.last().data.getString("events")).objects()
        // The failure is also journaled as an engine_failure event whose message is the
        // exception's message.
        assertTrue(events.any { it.getString("event") == "engine_failure" && it.getString("message") == "panne voulue" })
    }

    @Test
    fun refusesASecondJobAndCancels() {
        // The service keeps the running job's id, taken from _job_id, under the job key of these
        // preferences.
        val runtime = RuntimeEnvironment.getApplication().getSharedPreferences("runtime", 0)
        client.start(recipe("Lent").put("_job_id", "j1"), apk(), listOf(bundle("First")), output)
        client.idleUntil(2)
        assertEquals("j1", runtime.getString("job", null))
        // Lent sleeps 1.5 s, so this empty start request arrives while j1 is still running and is
        // refused.
        client.send(1)
        client.idleUntil(4)
        assertEquals(listOf("Le moteur prépare déjà une application."), client.replies.texts(4, "error"))
        // Sending what 2 cancels the job. It then ends with an error and no success reply, the
        // output stays empty and the job key is cleared.
        client.send(2)
        client.idleUntil(5)
        assertEquals("Préparation annulée", client.replies.texts(4, "error").last())
        assertTrue(client.replies.none { it.what == 3 } && output.length() == 0L)
        assertEquals(null, runtime.getString("job", null))
    }

    @Test
    fun pullsAndAcknowledgesEvents() {
        // Journal is one object for the whole JVM, so the pull may also return events left by
        // earlier tests.
        Journal.record("info", "essai", "événement")
        client.send(6)
        client.idleUntil(5)
        val answer = client.replies.single()
        assertEquals(2, answer.data.getInt("protocol"))
        val ids = JSONArray(answer.data.getString("events")).objects().map { it.getString("id") }
        assertTrue(ids.isNotEmpty())
        client.send(7, Bundle().apply { putString("ids", JSONArray(ids).toString()) }, answer.replyTo)
        client.replies.clear()
        client.send(6)
        client.idleUntil(5)
        // After every pending id has been acknowledged, a new pull returns an empty array.
        assertEquals("[]", client.replies.single().data.getString("events"))
    }
}
