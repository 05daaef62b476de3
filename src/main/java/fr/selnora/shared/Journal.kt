/*
 * The engine's event journal: events wait here, oldest first, until a client acknowledges their
 * ids. record runs on the job's IO thread and the other calls on the main looper, so the list is
 * guarded.
 */
package fr.selnora.shared

import org.json.JSONObject
import java.util.UUID

object Journal {
    private val events = mutableListOf<JSONObject>()

    fun record(level: String, event: String, message: String, throwable: Throwable? = null) {
        val entry = JSONObject().put("id", UUID.randomUUID().toString()).put("time", System.currentTimeMillis())
            .put("level", level).put("event", event).put("message", message)
        throwable?.let { entry.put("stacktrace", it.stackTraceToString()) }
        synchronized(events) { events += entry }
    }

    fun pending(): List<JSONObject> = synchronized(events) { events.toList() }

    fun acknowledge(ids: Set<String>) = synchronized(events) { events.removeAll { it.getString("id") in ids } }
}
