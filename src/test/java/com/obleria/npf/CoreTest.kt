/*
 * The rules under the jobs that need the app: the core's status reading and port choice through
 * the stand-in core, the console's origin check and link routing, and download names and sizes.
 */
package com.obleria.npf

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.obleria.npf.stub.StubCore
import com.obleria.npf.stub.request

/**
 * Each test runs against the NpfApp that Robolectric builds from the manifest. Before the test,
 * peers.json is written under the app's noBackupFilesDir, and the status the core reports is read
 * from that file. After the test, endTest stops the core.
 */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * This is a getter, not a stored value, so each access asks Robolectric for the application of
     * the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NpfApp
    private val core get() = app.core

    /**
     * The peers cover each case the assertions below need. Peer a has one resource and four
     * mappings: a local one whose listen_port is 0 but which has a port, a remote one, an IPv6
     * one, and one with an empty target host. Peer b is retrying with an empty path, c is relayed
     * with no resources, and d has nothing but a status.
     */
    @Before fun peers() {
        File(app.noBackupFilesDir, "npf/peers.json").writeText("""{"peers":[
            {"name":"a","nick":"","label":"Lab A","status":"connected",
             "resources":[{"name":"web","title":"","target":"localhost:80"}],
             "mappings":[
               {"kind":"local","listen_port":0,"port":20001,"target_host":"localhost","target_port":80,"conns":2},
               {"kind":"remote","listen_port":20002,"target_host":"127.0.0.1","target_port":80},
               {"kind":"local","listen_port":20003,"target_host":"::1","target_port":22},
               {"kind":"local","listen_port":20004,"target_host":"","target_port":22}]},
            {"name":"b","status":"retrying","path":""},
            {"name":"c","status":"connected","path":"relay","resources":[]},
            {"name":"d","status":"connected"}]}""")
    }

    @After fun end() = endTest()

    /**
     * Turns a callback call into a return value. The collector passed to ask appends each answer
     * to got. waitFor steps the looper until one arrives, failing after 250 steps, and only the
     * first answer is returned.
     */
    private fun <T> answer(ask: ((T) -> Unit) -> Unit): T {
        val got = mutableListOf<T>()
        ask { got += it }
        waitFor("core") { got.isNotEmpty() }
        return got[0]
    }

    /**
     * Only local mappings with a target host become forwards. 20001 comes from the mapping's port
     * because its listen_port is 0, and it carries its 2 conns. 20003 has no conns, so it counts
     * 0. The remote 20002 and the empty-host 20004 are absent. The comparison covers only keys
     * below 20010.
     */
    @Test fun forwardsAndLinksAreReadFromStatus() {
        assertEquals(mapOf(20001 to Launches.Fwd(2, "Lab A"), 20003 to Launches.Fwd(0, "Lab A")),
            answer { core.forwards(emptyMap(), it) }?.filterKeys { it < 20010 })
        // A names map keyed by peer name replaces the peer's label as the device, so peer a shows
        // "Alpha".
        assertEquals("Alpha", answer { core.forwards(mapOf("a" to "Alpha"), it) }!![20001]!!.device)
        // Peer a has no path field yet reads "direct", b's empty path reads null, and c keeps
        // "relay".
        val links = answer { core.links(it) }!!
        assertEquals(Windows.Link("connected", "direct"), links["a"])
        assertEquals(Windows.Link("retrying", null), links["b"])
        assertEquals(Windows.Link("connected", "relay"), links["c"])
    }

    @Test fun describeAndPortFindTheForwardBehindALocalPort() {
        assertEquals(Core.Forward("a|127.0.0.1:80", "web", "Lab A"), answer { core.describe(Uri.parse("http://127.0.0.1:20001/x"), it) })
        assertEquals(Core.Forward("127.0.0.1:20009", "127.0.0.1:20009", ""), answer { core.describe(Uri.parse("http://127.0.0.1:20009/"), it) })
        assertEquals(20001, answer<Int?> { core.port("a|127.0.0.1:80", it) })
        assertEquals(20003, answer<Int?> { core.port("a|[::1]:22", it) })
        assertNull(answer { core.port("b|127.0.0.1:80", it) })
        assertNull(answer { core.port("nobar", it) })
    }

    /**
     * Traced by key: zz is no known peer, so AWAY. b is retrying, so AWAY. a is connected and has
     * the mapping, so NO_SERVICE. c is connected without resources, so GONE. d and the barless key
     * both give BROKEN.
     */
    @Test fun diagnoseTellsWhyAPageFailed() {
        val why = listOf("zz|x", "b|x", "a|127.0.0.1:80", "c|127.0.0.1:80", "d|x", "nobar").map { k -> answer { core.diagnose(k, it) } }
        assertEquals(listOf(Core.PageTrouble.AWAY, Core.PageTrouble.AWAY, Core.PageTrouble.NO_SERVICE,
            Core.PageTrouble.GONE, Core.PageTrouble.BROKEN, Core.PageTrouble.BROKEN), why)
    }

    /**
     * The first reopen gets the free port it asked for and echoes the forward line. The second
     * asks for the same port, which that forward now holds, so it must take another port from
     * Nav.FORWARD_PORTS. An unknown node gives null with the core's message. A key without a bar
     * gives null and empty text.
     */
    @Test fun reopenForwardTakesTheWantedPortOrAnotherFreeOne() {
        val want = freePort()
        assertEquals(want to "forward 127.0.0.1:$want -> 127.0.0.1:80",
            answer<Pair<Int?, String>> { done -> core.reopenForward("a|127.0.0.1:80", want) { p, t -> done(p to t) } })
        val again = answer<Pair<Int?, String>> { done -> core.reopenForward("a|127.0.0.1:80", want) { p, t -> done(p to t) } }
        assertTrue(again.first != want && again.first in Nav.FORWARD_PORTS)
        assertEquals(null to "unknown node: zz",
            answer<Pair<Int?, String>> { done -> core.reopenForward("zz|127.0.0.1:80", freePort()) { p, t -> done(p to t) } })
        assertEquals(null to "", answer<Pair<Int?, String>> { done -> core.reopenForward("nobar", 0) { p, t -> done(p to t) } })
    }

    /**
     * The console listens from 2441 upward. With 2441 held it settles on 2442. With 2441 through
     * 2450 all held it comes up without a console URL, and the error it keeps names 2450, the last
     * port it tried.
     */
    @Test fun startTriesTheNextConsolePortAndReportsTheLastError() {
        core.stop()
        val loop = InetAddress.getByName("127.0.0.1")
        // The sockets are bound to loopback only and closed in finally, so a failed assertion
        // cannot leave these ports taken for later tests.
        val held = mutableListOf(ServerSocket(2441, 1, loop))
        try {
            core.start()
            assertEquals(2442, core.controlPort)
            core.stop()
            (2442..2450).forEach { held += ServerSocket(it, 1, loop) }
            core.start()
            assertNull(core.consoleUrl)
            assertTrue(core.error!!.startsWith("listen 127.0.0.1:2450"))
        } finally {
            held.forEach { it.close() }
        }
    }

    /**
     * Robolectric's first two networks play the VPN and the Wi-Fi. Once told the VPN is available,
     * the app hands the core the Wi-Fi's handle, the network with internet under it. After
     * Npf.stop, revive must hand that handle over again with no new callback.
     */
    @Test fun aRevivedCoreIsToldTheNetworkUnderTheVpnAgain() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val (vpn, wifi) = cm.allNetworks
        shadowOf(cm).setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(vpn) }
        waitFor("network") { StubCore.network() == wifi.networkHandle }
        Npf.stop()
        assertTrue(core.revive())
        assertEquals(wifi.networkHandle, StubCore.network())
    }

    /**
     * A touched main-frame request, as from a link the user tapped.
     */
    private fun request(url: String) = request(Uri.parse(url), true)

    /**
     * The bridge answers by the page's origin. While a page on port 9 has started, info gives "{}"
     * and a theme post changes nothing. Once the console URL, even with a path and query, has
     * started, info carries the core's token and the theme applies. Links to the console stay in
     * the WebView. mailto goes out as a VIEW intent. ftp, with no app to take it, only sets a
     * notice.
     */
    @Test fun consoleBridgeAnswersOnlyOnTheConsoleOriginAndRoutesOtherLinks() {
        val s = Started()
        val web = s.app.console.webView
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, "http://127.0.0.1:9/", null)
        assertEquals("{}", s.bridge("info"))
        s.post("""{"cmd":"theme","dark":true}""")
        assertFalse(s.app.console.dark)
        client.onPageStarted(web, s.app.core.consoleUrl + "peers?x=1", null)
        assertEquals(s.app.core.token, s.info().getString("token"))
        s.post("""{"cmd":"theme","dark":true}""")
        assertTrue(s.app.console.dark)
        assertFalse(client.shouldOverrideUrlLoading(web, request(s.app.core.consoleUrl + "peers")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:a@b.c")))
        assertEquals("mailto:a@b.c", s.started(Intent.ACTION_VIEW)!!.dataString)
        assertTrue(client.shouldOverrideUrlLoading(web, request("ftp://x/")))
        assertEquals(s.tabs.str(R.string.no_app_for, "ftp://x/"), s.tabs.notice)
        // Nothing listens on this port once freePort closes it, yet a loopback forward link still
        // opens a tab on that URL.
        val port = freePort()
        client.shouldOverrideUrlLoading(web, request("http://127.0.0.1:$port/"))
        waitFor("tab") { s.tabs.current?.url == "http://127.0.0.1:$port/" }
    }
}

class DownloadNamesTest {
    @Test fun fileNameComesFromTheDispositionElseThePath() {
        assertEquals("b.txt", Tabs.fileName("http://h/a/b.txt", null))
        assertEquals("na\u00efve+1.txt", Tabs.fileName("http://h/x", "attachment; filename*=UTF-8''na%C3%AFve+1.txt; filename=\"plain.txt\""))
        assertEquals("b.txt", Tabs.fileName("http://h/x", "attachment; filename*=bogus''a.txt; filename=b.txt"))
        assertEquals(".._a.txt", Tabs.fileName("http://h/x", "attachment; filename=\"../a.txt\""))
        assertEquals("download", Tabs.fileName("http://h/", null))
    }

    @Test fun sizeUsesTheLargestFittingUnit() {
        assertEquals(listOf("500 B", "1.5 KB", "5.0 MB", "3.00 GB"),
            listOf(500L, 1536L, 5L * 1048576, 3L * 1073741824).map(Tabs::size))
    }
}
