/*
 * Keeps a saved choice about sharing the DCIM folder through Npf and turns it, together with the
 * current media permission level, into Npf.share calls. A JSON command saves a new state, or asks
 * for permissions through a caller-supplied asker, and then calls apply(). apply() hands the share
 * call and its result callback to a Shares object that holds a single background thread and an
 * executor posting to the main looper. The result callback sets error and fires changed. resumed()
 * re-applies while the state is on, since access can change outside the app.
 */
package com.obleria.npf

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONObject

// Album: shares the DCIM folder through Npf while turned on and media access is granted
class Album(private val ctx: Context, private val core: Core) {
    private val prefs = ctx.getSharedPreferences("album", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    /**
     * The same key, "album", is submitted on each apply, so successive shares and unshares go
     * through one Shares entry.
     */
    private val shares = Shares(
        Executors.newSingleThreadExecutor(),
        Executor { main.post(it) }
    )

    /**
     * The stored value is "none" until a command saves "on" or "off", and it returns to "none" on
     * forget.
     */
    var state = prefs.getString("state", "none") ?: "none"
        private set
    var error: String? = null
        private set
    var changed: (() -> Unit)? = null

    private val perms: Array<String> get() =
        if (Build.VERSION.SDK_INT >= 34) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        } else if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    private fun has(p: String) = ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /**
     * Full grants are checked before the partial one, so on API 34 with both granted this returns
     * "all". Granting only READ_MEDIA_VISUAL_USER_SELECTED on 34 returns "some".
     */
    val access: String get() {
        if (Build.VERSION.SDK_INT >= 33 && has(Manifest.permission.READ_MEDIA_IMAGES)) return "all"
        if (Build.VERSION.SDK_INT < 33 && has(Manifest.permission.READ_EXTERNAL_STORAGE)) return "all"
        if (Build.VERSION.SDK_INT >= 34 && has(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) return "some"
        return "none"
    }

    fun json(): JSONObject = JSONObject()
        .put("state", state)
        .put("access", access)
        .put("error", error ?: JSONObject.NULL)

    private fun save(s: String) {
        state = s
        prefs.edit().putString("state", state).apply()
    }

    // Shares the DCIM path when on with access, otherwise unshares (null path)
    fun apply() {
        val on = state == "on"
        // When the state is on but access is "none", want is false, so the folder is unshared with
        // a null path.
        val want = on && access != "none"
        val title = ctx.getString(R.string.album_title)
        val desc  = ctx.getString(R.string.album_desc)
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path
        // The error is cleared when not on, set to "permission" when on without access, and
        // otherwise set to the share result err.
        shares.submit("album",
            { if (want) Npf.share("album", dir, -1, title, desc) else Npf.share("album", null, -1, title, desc) },
            { err -> error = if (!on) null else if (!want) "permission" else err; changed?.invoke() })
    }

    fun command(m: JSONObject, asker: ((Array<String>, (Map<String, Boolean>) -> Unit) -> Unit)?) {
        if (m.optBoolean("settings")) {
            ctx.startActivity(Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", ctx.packageName, null)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return
        }
        if (m.optBoolean("forget")) { save("none"); apply(); return }
        if (m.optBoolean("pick"))   { ask(asker); return }
        // An explicit false is checked first. A missing "on" key makes optBoolean false, so such a
        // message does nothing.
        if (m.has("on") && !m.optBoolean("on")) { save("off"); apply(); return }
        if (m.optBoolean("on")) {
            if (access != "none") { save("on"); apply() } else ask(asker)
            return
        }
    }

    private fun ask(asker: ((Array<String>, (Map<String, Boolean>) -> Unit) -> Unit)?) {
        val l = asker ?: return
        // The grant map is ignored and access is re-read. apply() still runs after a denial,
        // keeping the previous state.
        l(perms) { _ -> if (access != "none") save("on"); apply() }
    }

    /**
     * Re-applies only while on, picking up permission changes made in settings.
     */
    fun resumed() { if (state == "on") apply() }
}
