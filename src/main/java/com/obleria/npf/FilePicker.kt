/*
 * A page's file upload: the page's chooser intent goes through the activity's fileChooser hook, and
 * the page's callback gets the chosen files, or null, exactly once.
 */
package com.obleria.npf

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

class FilePicker(app: Context, private val tabs: Tabs) {
    /** False, and the callback is left alone, when there is no activity to pick with. */
    fun choose(cb: ValueCallback<Array<Uri>>, p: WebChromeClient.FileChooserParams): Boolean {
        val hook = tabs.fileChooser ?: return false
        val pick = p.createIntent().addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        var told = false
        return hook(Intent.createChooser(pick, tabs.str(R.string.choose_file))) { code, data ->
            if (!told) {
                told = true
                val clip = data?.clipData
                val uris = if (code != Activity.RESULT_OK) null
                    else if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri }
                    else data?.data?.let { arrayOf(it) }
                cb.onReceiveValue(uris)
            }
        }
    }
}
