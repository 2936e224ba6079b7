/*
 * Supplies a picker request to the file chooser from a test intent. The presence of extras chooses
 * multiple-file mode and capture, and a comma-separated string gives the accept types.
 */
package com.obleria.npf

import android.content.Intent
import android.webkit.WebChromeClient

/** Minimal chooser request for the test hook. */
private class TestFileChooserParams(private val intent: Intent, private val accept: String) :
    WebChromeClient.FileChooserParams() {
    /**
     * Only the extra's presence matters; its value is ignored.
     */
    override fun getMode() = if (intent.hasExtra("npfTestMulti"))
        MODE_OPEN_MULTIPLE else MODE_OPEN
    override fun getAcceptTypes() = accept.split(',').toTypedArray()
    override fun isCaptureEnabled() = intent.hasExtra("npfTestCapture")
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent(): Intent = Intent()
}
