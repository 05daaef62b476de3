/*
 * Runs one real patch job from the command line. The bundles property is a comma-separated path
 * list with empty items dropped. Every reply is printed as its what and data map, and then the ids
 * of the last events reply are acknowledged (what 7).
 */
package fr.selnora.engine

import android.os.Bundle
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The start: a client app's patch request for the files that -Drecipe, -Dsource, -Dbundles and -Doutput name. */
@RunWith(RobolectricTestRunner::class)
class EngineExample {
    @Test
    fun run() {
        val client = Client()
        val bundles = System.getProperty("bundles").orEmpty().split(',').filter { it.isNotEmpty() }.map(::File)
        val recipe = JSONObject(File(System.getProperty("recipe")).readText())
        val replies = client.run(recipe, File(System.getProperty("source")), bundles, File(System.getProperty("output")))
        replies.forEach { reply -> println("${reply.what} ${reply.data.keySet().associateWith { reply.data.get(it) }}") }
        val events = replies.last { it.what == 5 }
        val ids = JSONArray(events.data.getString("events")).objects().map { it.getString("id") }
        // Sent to the messenger that the events reply carries; idling afterwards lets the service
        // handle it before the test ends.
        client.send(7, Bundle().apply { putString("ids", JSONArray(ids).toString()) }, events.replyTo)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
