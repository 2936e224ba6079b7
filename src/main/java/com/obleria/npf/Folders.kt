/*
 * Folders the user chose to share, like Album but any number of them: each is picked through the
 * activity's fileChooser hook, kept across restarts, shared through Npf.share with its name and the
 * folder_desc text, and unshared and forgotten on command. applyAll shares them all again.
 */
package com.obleria.npf

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object Folders {
    private lateinit var ctx: Context
    private lateinit var prefs: SharedPreferences
    private lateinit var shares: Shares
    /** The last share result per folder id; null is fine. */
    private val errors = HashMap<String, String?>()
    var changed: (() -> Unit)? = null

    fun init(context: Context) {
        ctx = context
        prefs = context.getSharedPreferences("folders", Context.MODE_PRIVATE)
        val main = Handler(Looper.getMainLooper())
        shares = Shares(Executors.newSingleThreadExecutor(), Executor { main.post(it) })
    }

    /** id -> {uri, title} */
    private fun saved() = JSONObject(prefs.getString("folders", "{}") ?: "{}")

    private fun save(o: JSONObject) = prefs.edit().putString("folders", o.toString()).apply()

    fun applyAll() {
        val s = saved()
        for (id in s.keys()) share(id, s.getJSONObject(id))
    }

    /** A null folder unshares. */
    private fun share(id: String, f: JSONObject?) {
        val title = f?.optString("title").orEmpty()
        val desc = ctx.getString(R.string.folder_desc)
        shares.submit("folder.$id", { Npf.share("folder.$id", f?.optString("uri"), id.toInt(), title, desc) }) { err ->
            if (f == null) errors.remove(id) else errors[id] = err
            changed?.invoke()
        }
    }

    fun json(): JSONArray {
        val s = saved()
        return JSONArray(s.keys().asSequence().map { id ->
            JSONObject().put("id", id).put("title", s.getJSONObject(id).optString("title"))
                .put("error", errors[id] ?: JSONObject.NULL)
        }.toList())
    }

    fun command(m: JSONObject, chooser: ((Intent, (Int, Intent?) -> Unit) -> Boolean)?) {
        val forget = m.optString("forget")
        if (forget.isNotEmpty()) {
            val s = saved()
            if (s.remove(forget) != null) { save(s); share(forget, null) }
            return
        }
        if (!m.optBoolean("pick")) return
        chooser?.invoke(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)) { code, data ->
            val uri = data?.data
            if (code == Activity.RESULT_OK && uri != null) add(uri)
        }
    }

    private fun add(uri: Uri) {
        try {
            ctx.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: SecurityException) {}
        val s = saved()
        val id = "${(s.keys().asSequence().maxOfOrNull { it.toInt() } ?: 0) + 1}"
        // "primary:Documents" shows as "Documents"
        val f = JSONObject().put("uri", uri.toString())
            .put("title", uri.lastPathSegment.orEmpty().substringAfterLast(':').substringAfterLast('/'))
        s.put(id, f)
        save(s)
        share(id, f)
    }
}
