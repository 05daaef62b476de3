/*
 * Drives EngineService in-process under Robolectric the way a client app would. Requests go
 * through a Messenger built on the binder from onBind, and every reply lands on a main-looper
 * Handler that stores it in replies. Replies arrive only when that looper runs, so callers wait
 * with idleUntil. run clears replies, sends a start request (what 1) and waits for the events
 * reply (what 5).
 */
package fr.selnora.engine

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A client app of EngineService: binds it and keeps each reply, idling the main looper. */
class Client {
    val service = Robolectric.buildService(EngineService::class.java).create().get()
    private val messenger = Messenger(service.onBind(Intent()))
    val replies = mutableListOf<Message>()
    /**
     * Message.obtain(it) keeps a copy, because the looper recycles the dispatched message once the
     * handler returns.
     */
    private val replyTo = Messenger(Handler(Looper.getMainLooper()) { replies += Message.obtain(it); true })

    fun send(what: Int, data: Bundle = Bundle(), to: Messenger = messenger) =
        to.send(Message.obtain(null, what).also { it.data = data; it.replyTo = replyTo })

    /**
     * Polls for up to 120 s. Each pass runs the main looper's queued work, then sleeps 10 ms so
     * the job's background work can advance. It fails with "no reply <what>" on timeout.
     */
    fun idleUntil(what: Int) {
        val end = System.currentTimeMillis() + 120_000
        while (replies.none { it.what == what }) {
            check(System.currentTimeMillis() < end) { "no reply $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Opens the source and each bundle_i read-only, and opens the output created and truncated.
     * bundle_count tells the service how many bundle_ keys follow.
     */
    fun start(recipe: JSONObject, source: File, bundles: List<File>, output: File) = send(1, Bundle().apply {
        putString("recipe", recipe.toString())
        putParcelable("original", ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY))
        putInt("bundle_count", bundles.size)
        bundles.forEachIndexed { index, file -> putParcelable("bundle_$index", ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) }
        putParcelable("output", ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE))
    })

    /** Starts a job and returns the replies up to its events. */
    fun run(recipe: JSONObject, source: File, bundles: List<File>, output: File): List<Message> {
        replies.clear()
        start(recipe, source, bundles, output)
        idleUntil(5)
        return replies.toList()
    }
}

/**
 * Collects the key's string from every reply with that what, in arrival order, with null where a
 * reply lacks it.
 */
fun List<Message>.texts(what: Int, key: String) = filter { it.what == what }.map { it.data.getString(key) }
