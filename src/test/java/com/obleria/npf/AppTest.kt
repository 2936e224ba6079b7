package com.obleria.npf

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun startBringsCoreUpAndLoadsConsole() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = activity.application as NpfApp
        assertTrue(app.core.controlPort in 2441..2450)
        assertEquals(app.core.consoleUrl, shadowOf(app.console.webView).lastLoadedUrl)
    }
}
