/*
 * The browser screen as the user touches it: the apps button, the carousel's cards (tap and swipe
 * up to close), the nav handle, a failed page's Retry and the page menu, found through Compose's
 * semantics and driven by touch events.
 */
package com.obleria.npf

import android.content.ClipboardManager
import androidx.compose.ui.geometry.Offset
import com.obleria.npf.stub.control
import com.obleria.npf.stub.step
import com.obleria.npf.stub.touch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics lets Compose measure and draw, so semantics bounds are real and touches land on
 * controls.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {
    @After fun end() = endTest()

    /**
     * A small drag up on a card leaves both tabs in place. Moving the card up by its full height
     * closes it, leaving only the first tab. Dragging the apps button by 120 px each way moves it.
     * After the console reports a bottom inset of 48, dragging the nav handle down 40 dp hides the
     * navigation.
     */
    @Test fun carouselAppsButtonAndNavHandleWorkOnScreen() {
        val s = Started()
        val one = s.open("http://127.0.0.1:${freePort()}/")
        val two = s.open("http://127.0.0.1:${freePort()}/")
        // The steps let both pages report their loads and the screen recompose before anything is
        // touched.
        repeat(5) { step() }
        val apps = s.tabs.str(R.string.switch_pages)
        touch(control(apps)!!)
        assertTrue(s.tabs.showCarousel)
        touch(control(one.title)!!)
        assertTrue(s.tabs.current === one && !s.tabs.showCarousel)
        touch(control(apps)!!)
        assertTrue(s.user.drag(0f, -40f, two.title))
        assertEquals(2, s.tabs.list.size)
        val card = control(two.title)!!
        // The offset is in pixels: the card's own height, upward.
        touch(card, Offset(0f, -card.second.boundsInRoot.height))
        assertEquals(listOf(one), s.tabs.list.toList())
        val x = s.tabs.appsX to s.tabs.appsY
        touch(control(apps)!!, Offset(-120f, -120f))
        assertNotEquals(x, s.tabs.appsX to s.tabs.appsY)
        s.post("""{"cmd":"nav","bottom":48}""")
        s.tabs.select(one)
        repeat(5) { step() }
        assertTrue(s.user.drag(0f, 40f, s.tabs.str(R.string.hide_navigation)))
        assertTrue(s.tabs.navHidden)
    }

    /**
     * The current tab's renderer crashes, so the tab is marked gone until Retry brings it back.
     * The More menu's copy then puts the tab's URL on the clipboard, and closing from the menu
     * empties the tab list.
     */
    @Test fun crashedPageRetriesAndPageMenuCopiesAndCloses() {
        val s = Started()
        val tab = s.open("http://127.0.0.1:${freePort()}/")
        repeat(5) { step() }
        s.user.crash(false)
        repeat(3) { step() }
        assertTrue(tab.gone)
        assertTrue(s.user.tap(s.tabs.str(R.string.retry)))
        assertFalse(tab.gone)
        assertTrue(s.user.tap(s.tabs.str(R.string.more)))
        assertTrue(s.user.tap(s.tabs.str(R.string.copy_address)))
        assertEquals(tab.url, s.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertTrue(s.user.tap(s.tabs.str(R.string.more)))
        assertTrue(s.user.tap(s.tabs.str(R.string.close_this_page)))
        assertTrue(s.tabs.list.isEmpty())
    }
}
