/*
 * Stand-in for the desk window, the renderer of a peer's remote screen, files or terminal, which is
 * not rebuilt here. It shows its action and peer; back leaves it (reported as "leave" with a
 * snapshot of the window), and it ends ("done") when it is closed by a Desk.CLOSE for its key. When
 * its peer asks the user to sign in, it reports "signin" and ends.
 */
package com.obleria.npf.stub

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obleria.npf.Desk
import java.io.File

class DeskWindow : Activity() {
    private var key = ""
    private var name = ""
    private val closer = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { if (i.getStringExtra("key") == key) finish() }
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        show(intent)
        ContextCompat.registerReceiver(this, closer, IntentFilter(Desk.CLOSE), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onNewIntent(i: Intent) { super.onNewIntent(i); show(i) }

    private fun show(i: Intent) {
        key = i.getStringExtra("key").orEmpty()
        name = "${i.getStringExtra("action")} · ${i.getStringExtra("id")}"
        setContentView(TextView(this).apply {
            text = name
            textSize = 22f
            gravity = Gravity.CENTER
            setBackgroundColor(0xFF0F172A.toInt())
            setTextColor(0xFFF8FAFC.toInt())
        })
    }

    @Deprecated("back leaves the desk open")
    override fun onBackPressed() {
        tell("leave", shot())
        moveTaskToBack(true)
    }

    /** Its peer asks the user to sign in, which is done in the app, so the window ends. */
    fun signin() {
        tell("signin", null)
        finish()
    }

    override fun onDestroy() {
        unregisterReceiver(closer)
        tell("done", null)
        super.onDestroy()
    }

    private fun tell(event: String, shot: String?) {
        sendBroadcast(Intent(Desk.NEWS).setPackage(packageName).putExtra("key", key)
            .putExtra("event", event).putExtra("name", name).putExtra("shot", shot))
    }

    /** The window as a PNG in the cache, or null when it has no size yet. */
    private fun shot(): String? {
        val v = window.decorView
        if (v.width <= 0 || v.height <= 0) return null
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val f = File(cacheDir, "desk-${key.hashCode()}.png")
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f.path
    }
}
