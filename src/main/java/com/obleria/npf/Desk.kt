/*
 * Opens and closes desk windows (a peer's remote screen, files or terminal) and hears what they
 * report. A desk window is the activity that answers OPEN in this package; it reports its events
 * as NEWS broadcasts (key, event, name, shot) and finishes on a CLOSE broadcast for its key.
 */
package com.obleria.npf

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

object Desk {
    const val OPEN = "com.obleria.npf.DESK"
    const val NEWS = "com.obleria.npf.DESK_NEWS"
    const val CLOSE = "com.obleria.npf.DESK_CLOSE"

    /** What a desk can show of a peer. */
    val actions = listOf("desktop", "files", "terminal")

    /** Whether a desk window is installed; known once [listen] ran. */
    var available = false
        private set

    /** A peer id, shaped like the names' keys. */
    private val ID = Regex("[A-Za-z0-9:_-]{1,40}")

    /** An empty action means any desk already open for the id. */
    fun valid(action: String, id: String) = (action.isEmpty() || action in actions) && ID.matches(id)

    /** The peer id comes first, as Windows.peerOf reads it. */
    fun key(action: String, id: String) = "$id|$action"

    fun open(context: Context, action: String, id: String): Boolean {
        if (action.isEmpty() || !valid(action, id)) return false
        return try {
            context.startActivity(Intent(OPEN).setPackage(context.packageName)
                .putExtra("key", key(action, id)).putExtra("action", action).putExtra("id", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    fun close(context: Context, key: String) {
        context.sendBroadcast(Intent(CLOSE).setPackage(context.packageName).putExtra("key", key))
    }

    fun listen(app: Context, told: (key: String, event: String, name: String, shot: String?) -> Unit) {
        available = app.packageManager.queryIntentActivities(Intent(OPEN).setPackage(app.packageName), 0).isNotEmpty()
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                told(i.getStringExtra("key") ?: return, i.getStringExtra("event") ?: return,
                    i.getStringExtra("name").orEmpty(), i.getStringExtra("shot"))
            }
        }, IntentFilter(NEWS), ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
