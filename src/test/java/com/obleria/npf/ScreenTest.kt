/*
 * The browser screen as the user touches it: the apps button, the carousel's cards (tap and swipe
 * up to close) and the nav handle, found through Compose's semantics and driven by touch events.
 */
package com.obleria.npf

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.obleria.npf.stub.step
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {
    @After fun end() = endTest()

    private fun find(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun lay(root: RootForTest) = (root as View).run {
        forceLayout()
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
    }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)

    private fun words(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::words)

    /**
     * The clickable node that shows [text], as its label or among its texts. The host draws no
     * frames, so the layout is brought up to date first.
     */
    private fun node(root: RootForTest, text: String) = lay(root).let { nodes(root.semanticsOwner.unmergedRootSemanticsNode) }
        .first { n -> SemanticsActions.OnClick in n.config && words(n).any { text in it } }

    /** A finger put down on [n]'s centre and moved by [by] before it lifts. */
    private fun touch(root: RootForTest, n: SemanticsNode, by: Offset = Offset.Zero) {
        val from = n.boundsInRoot.center
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, p: Offset) {
            val e = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, p.x, p.y, 0)
            (root as View).dispatchTouchEvent(e)
            e.recycle()
            step()
            lay(root)
        }
        send(MotionEvent.ACTION_DOWN, from)
        if (by != Offset.Zero) for (i in 1..8) send(MotionEvent.ACTION_MOVE, from + by * (i / 8f))
        send(MotionEvent.ACTION_UP, from + by)
        repeat(10) { step() }
    }

    @Test fun carouselAppsButtonAndNavHandleWorkOnScreen() {
        val s = Started()
        val one = s.open("http://127.0.0.1:${freePort()}/")
        val two = s.open("http://127.0.0.1:${freePort()}/")
        repeat(5) { step() }
        val root = find(s.activity.window.decorView)!!
        val apps = s.tabs.str(R.string.switch_pages)
        touch(root, node(root, apps))
        assertTrue(s.tabs.showCarousel)
        touch(root, node(root, one.title))
        assertTrue(s.tabs.current === one && !s.tabs.showCarousel)
        touch(root, node(root, apps))
        val card = node(root, two.title)
        touch(root, card, Offset(0f, -card.boundsInRoot.height))
        assertEquals(listOf(one), s.tabs.list.toList())
        val x = s.tabs.appsX to s.tabs.appsY
        touch(root, node(root, apps), Offset(-120f, -120f))
        assertNotEquals(x, s.tabs.appsX to s.tabs.appsY)
        s.post("""{"cmd":"nav","bottom":48}""")
        s.tabs.select(one)
        repeat(5) { step() }
        touch(root, node(root, s.tabs.str(R.string.hide_navigation)))
        assertTrue(s.tabs.navHidden)
    }
}
