/*
 * One test a job, through the app as NpfApp joins it, with the stand-in core.
 */
package com.obleria.npf

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.PermissionRequest
import android.webkit.WebViewClient
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.obleria.npf.stub.fileInput
import com.obleria.npf.stub.gone
import com.obleria.npf.stub.step
import com.obleria.npf.stub.window
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs each test on its own Started app, and endTest runs after every test.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @After fun end() = endTest()

    /**
     * Expects the control port to be in the range 2441 to 2450, the console WebView to have loaded
     * consoleUrl, and info to carry the core's token. It also expects exactly one pay channel,
     * alipay, and that node wake exits with 0.
     */
    @Test fun startBringsCoreUpAndLoadsConsole() {
        val s = Started()
        assertTrue(s.app.core.controlPort in 2441..2450)
        assertEquals(s.app.core.consoleUrl, shadowOf(s.app.console.webView).lastLoadedUrl)
        val info = s.info()
        assertEquals(s.app.core.token, info.getString("token"))
        assertEquals("[\"alipay\"]", info.getJSONArray("pay").toString())
        assertEquals(0, s.cmd("node", "wake", "n2").first)
    }

    @Test fun consoleCommandsSetNavThemeLanguageAndNames() {
        val s = Started()
        val english = s.tabs.str(R.string.link_bad)
        s.post("""{"cmd":"nav","bottom":48,"leading":0}""")
        s.post("""{"cmd":"theme","dark":true,"accent":"#ff112233"}""")
        s.post("""{"cmd":"theme","dark":true,"accent":"not a colour"}""")
        s.post("""{"cmd":"lang","lang":"zh-TW"}""")
        s.post("""{"cmd":"names","names":{"n1":" Studio\u0007PC ","bad key!":"x","n2":7}}""")
        assertEquals(48f, s.tabs.navBottom)
        assertTrue(s.app.console.dark)
        assertEquals(0xFF112233.toInt(), s.app.console.accent)
        // After lang zh-TW the same string id no longer reads as the English text.
        assertNotEquals(english, s.tabs.str(R.string.link_bad))
        assertEquals(mapOf("n1" to "Studio PC"), s.tabs.names)
    }

    /**
     * The chooser wraps a send intent that carries the shared text as EXTRA_TEXT.
     */
    @Test fun shareCommandOffersTextToOtherApps() {
        val s = Started()
        s.post("""{"cmd":"share","title":"Invite","text":"npf://join/abc"}""")
        val send = s.started(Intent.ACTION_CHOOSER)!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("npf://join/abc", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * Expects the page to get a result message with result cancel for order o-1 once npfpay
     * appears in its JavaScript.
     */
    @Test fun payCommandReachesThePageUnpaid() {
        val s = Started()
        s.post("""{"cmd":"pay","channel":"alipay","order":"o-1","params":{"order_string":"x=1"}}""")
        waitFor("alipay result") { "npfpay" in s.js() }
        assertTrue(s.js().contains("""{"type":"result","channel":"alipay","order":"o-1","result":"cancel"}"""))
    }

    /**
     * Results come in the order they finish. The second alipay order is refused at once with busy
     * while o-1 is still pending. The unknown channel fails with an empty order and error channel.
     * o-1 finishes last with no error.
     */
    @Test fun payBusyAndUnknownChannelFail() {
        val s = Started()
        val results = mutableListOf<JSONObject>()
        s.app.pay.report = { results += it }
        val alipay = """{"cmd":"pay","channel":"alipay","order":"o-1","params":{"order_string":"x=1"}}"""
        s.bridge("post", alipay)
        s.bridge("post", alipay.replace("o-1", "o-2"))
        s.post("""{"cmd":"pay","channel":"wechat","order":"bad order!","params":{}}""")
        waitFor("alipay result") { results.size == 3 }
        assertEquals(listOf("o-2:busy", ":channel", "o-1:null"), results.map { it.getString("order") + ":" + it.optString("error", "null") })
    }

    /**
     * Turning the album on asks for READ_MEDIA_IMAGES. Once that is granted, a share named album
     * appears and info reports state on with access all. Turning it off removes the share and sets
     * the state to off.
     */
    @Test fun albumSharesCameraFolderOnceAllowedAndStopsOnOff() {
        val s = Started()
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs()
        s.post("""{"cmd":"album","on":true}""")
        assertTrue(Manifest.permission.READ_MEDIA_IMAGES in s.user.prompt()!!.requestedPermissions)
        assertTrue(s.user.answer(true))
        waitFor("album shared") { shares(s).has("album") }
        assertEquals("""{"state":"on","access":"all","error":null}""", s.info().getJSONObject("album").toString())
        s.post("""{"cmd":"album","on":false}""")
        waitFor("album unshared") { !shares(s).has("album") }
        assertEquals("off", s.app.album.state)
    }

    /**
     * The tree URI's last segment is "primary:Documents", and Folders.add keeps the part after the
     * colon, "Documents". With no saved folders the id is 0 + 1 = 1, so the share is named
     * folder.1.
     */
    @Test fun folderPickedIsSharedUntilForgotten() {
        val s = Started()
        s.post("""{"cmd":"folder","pick":true}""")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, s.started(Intent.ACTION_OPEN_DOCUMENT_TREE)?.action)
        assertTrue(s.user.pick(listOf(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments"))))
        waitFor("folder shared") { shares(s).has("folder.1") }
        assertEquals("""[{"id":"1","title":"Documents","error":null}]""", s.info().getJSONArray("folders").toString())
        assertTrue(s.js().contains("Documents"))
        s.post("""{"cmd":"folder","forget":"1"}""")
        waitFor("folder unshared") { !shares(s).has("folder.1") }
        assertEquals("[]", s.info().getJSONArray("folders").toString())
    }

    /**
     * camera is not among Desk.actions, so that command starts nothing, and the second started()
     * is null. The desk key puts the id first, giving "n1|desktop". The card takes its name and
     * snapshot from the window's news, and closing the card destroys the window.
     */
    @Test fun deskOpensAWindowAndFollowsItsNews() {
        val s = Started()
        assertTrue(s.info().getBoolean("desk"))
        s.post("""{"cmd":"names","names":{"n1":"Studio PC"}}""")
        s.post("""{"cmd":"desk","action":"desktop","id":"n1"}""")
        s.post("""{"cmd":"desk","action":"camera","id":"n1"}""")
        val open = s.started(Desk.OPEN)!!
        assertEquals("n1|desktop", open.getStringExtra("key"))
        assertNull(s.started(Desk.OPEN))
        val card = s.tabs.desks.single()
        assertEquals("Studio PC", card.peer)
        val window = s.user.front!!.get()
        s.user.back()
        s.user.follow()
        assertNull(s.user.front)
        assertTrue(s.tabs.showBrowser && s.tabs.carouselShown)
        assertTrue(s.tabs.deskAhead === card)
        assertEquals("desktop · n1", card.name)
        assertNotNull(card.snapshot)
        s.tabs.closeDesk(card)
        s.user.follow()
        assertTrue(window.isDestroyed)
        s.post("""{"cmd":"desk","action":"terminal","id":"n1"}""")
        // A done event for the terminal desk leaves no cards.
        news(s, "n1|terminal", "done")
        assertTrue(s.tabs.desks.isEmpty())
        s.post("""{"cmd":"desk","action":"files","id":"n1"}""")
        s.user.follow()
        // Signing in from the files desk leaves no desks, hides the browser and sends the console
        // to its settings/account route.
        assertTrue(s.user.signin())
        s.user.follow()
        assertTrue(s.tabs.desks.isEmpty())
        assertFalse(s.tabs.showBrowser)
        assertTrue(s.js().contains("settings\\/account"))
    }

    /**
     * Expects the first launch to open the outside app and, once notifications are allowed, to
     * show one notification titled with "box".
     */
    @Test fun launchHandsPinnedAddressToAnOutsideApp() {
        val s = Started()
        s.post("""{"cmd":"launch","url":"ssh://me@127.0.0.1:22022","port":22022,"name":"box","node":"n1"}""")
        assertEquals("ssh://me@127.0.0.1:22022", s.started(Intent.ACTION_VIEW)!!.dataString)
        assertEquals("box", InUse.launches.last().launch.name)
        assertTrue(s.user.tap(s.tabs.str(R.string.notify_on)))
        assertTrue(s.user.answer(true))
        val shown = shadowOf(s.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(s.tabs.str(R.string.inuse_title, "box"), shown.extras.getString(Notification.EXTRA_TITLE))
        // The address names port 22023 while port says 22022, and nothing is started.
        s.post("""{"cmd":"launch","url":"ssh://127.0.0.1:22023","port":22022}""")
        assertNull(s.started(Intent.ACTION_VIEW))
        // From here Robolectric starts only activities that resolve, so the vnc address finds no
        // app and the notice names the vnc scheme.
        shadowOf(s.app).checkActivities(true)
        s.post("""{"cmd":"launch","url":"vnc://127.0.0.1:22024","port":22024}""")
        assertEquals(s.tabs.str(R.string.launch_no_app, "vnc"), s.tabs.notice)
    }

    @Test fun tabsOpenOnForwardsAndSwitchWithTheCarousel() {
        val s = Started()
        val port = freePort()
        assertEquals(0, s.cmd("node", "add", "n1", "-L", "$port:127.0.0.1:8080", "--temp").first)
        val tab = s.open("http://127.0.0.1:$port/")
        assertEquals("n1|127.0.0.1:8080", tab.key)
        assertEquals("Studio web", tab.title)
        assertEquals("Studio PC", tab.device)
        assertTrue(s.tabs.showBrowser && !s.tabs.carouselShown)
        s.tabs.appsButtonTapped()
        assertFalse(s.tabs.showBrowser)
        s.post("""{"cmd":"pages"}""")
        assertTrue(s.tabs.showBrowser && !s.tabs.carouselShown)
        val other = s.open("http://127.0.0.1:${freePort()}/")
        s.post("""{"cmd":"pages"}""")
        assertTrue(s.tabs.showCarousel)
        s.tabs.select(tab)
        assertTrue(s.tabs.current === tab && !s.tabs.showCarousel)
        s.tabs.close(tab)
        assertEquals(listOf(other), s.tabs.list.toList())
        assertTrue(s.tabs.carouselShown)
        s.post("""{"cmd":"console"}""")
        assertFalse(s.tabs.showBrowser)
        // The apps button position is clamped to 0..1, so (1.5, -0.5) ends at (1, 0).
        s.tabs.moveAppsButton(1.5f, -0.5f)
        assertEquals(1f to 0f, s.tabs.appsX to s.tabs.appsY)
    }

    /**
     * Opens Tabs.MAX + 1 tabs, each on its own free port. The list stays at Tabs.MAX, and the
     * first tab, seen least recently, is the one closed.
     */
    @Test fun ninthTabClosesTheLeastRecentlySeen() {
        val s = Started()
        val first = s.open("http://127.0.0.1:${freePort()}/")
        repeat(Tabs.MAX) { s.open("http://127.0.0.1:${freePort()}/") }
        assertEquals(Tabs.MAX, s.tabs.list.size)
        assertFalse(first in s.tabs.list)
    }

    @Test fun viewLinksOpenConsoleRoutesAndBadOnesAreFlagged() {
        val s = Started()
        s.open("http://127.0.0.1:${freePort()}/")
        s.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("npf://peers/n1")))
        repeat(3) { step() }
        assertFalse(s.tabs.showBrowser)
        assertTrue(s.js().contains("location.hash = \"#peers\\/n1\""))
        s.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")))
        assertEquals(s.tabs.str(R.string.link_bad), s.tabs.notice)
    }

    /**
     * A free port with no server fails with download_failed naming http. The served file shows as
     * "f", from its path, while in progress. Once finished it is reported as notes.txt, from
     * Content-Disposition, and offered through a chooser with EXTRA_STREAM.
     */
    @Test fun downloadSavesTheFileAndOffersIt() {
        val s = Started()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/f") { x ->
            val body = "hello".toByteArray()
            x.responseHeaders.add("Content-Disposition", "attachment; filename=\"notes.txt\"")
            x.sendResponseHeaders(200, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val tab = s.open("$base/")
            s.tabs.download(tab, "http://127.0.0.1:${freePort()}/f", null, null, null)
            assertEquals(s.tabs.str(R.string.download_failed, "http"), s.tabs.notice)
            s.tabs.download(tab, "$base/f", null, null, null)
            assertEquals("f", s.tabs.downs.single().name)
            waitFor("download") { s.tabs.downs.isEmpty() }
            assertEquals(s.tabs.str(R.string.downloaded, "notes.txt"), s.tabs.notice)
            val offer = s.started(Intent.ACTION_CHOOSER)!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertTrue(offer.hasExtra(Intent.EXTRA_STREAM))
        } finally {
            server.stop(0)
        }
    }

    /**
     * The first upload allows several files and gets both. The second is still open when the
     * activity is destroyed and gets none. Each callback is answered exactly once, and with no
     * activity chooseFiles returns false.
     */
    @Test fun uploadGivesTheChosenFilesToThePageOnce() {
        val s = Started()
        s.open("http://127.0.0.1:${freePort()}/")
        s.user.upload(true)
        val pick = s.started(Intent.ACTION_CHOOSER)!!
        assertTrue(pick.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        s.user.pick(listOf(Uri.parse("content://files/a"), Uri.parse("content://files/b")))
        s.user.upload(false)
        s.controller.pause().stop().destroy()
        assertEquals(listOf("files content://files/a, content://files/b", "files none"), s.user.got)
        assertFalse(s.tabs.chooseFiles({}, fileInput(false)))
    }

    /**
     * Camera access goes through the app's allow dialog and then the CAMERA permission. The page
     * certificate is trusted once, so the second time it proceeds with no dialog.
     */
    @Test fun pageMediaIsAskedAndItsCertificateTrustedOnce() {
        val s = Started()
        s.open("http://127.0.0.1:${freePort()}/")
        s.user.media("camera")
        assertTrue(s.user.tap(s.tabs.str(R.string.allow)))
        assertEquals(listOf(Manifest.permission.CAMERA), s.user.prompt()!!.requestedPermissions.toList())
        s.user.answer(true)
        val pem = File(javaClass.getResource("/page-cert.pem")!!.toURI())
        s.user.cert(pem)
        assertTrue(s.user.tap(s.tabs.str(R.string.trust)))
        s.user.cert(pem)
        assertNull(s.user.dialog())
        assertEquals(listOf("media granted ${PermissionRequest.RESOURCE_VIDEO_CAPTURE}", "certificate proceed", "certificate proceed"), s.user.got)
    }

    /**
     * The first refused connection is reconnected and leaves no failure. The second ends in a
     * diagnosis that names the device and the service.
     */
    @Test fun refusedForwardIsReconnectedOnceThenDiagnosed() {
        val s = Started()
        val port = freePort()
        s.cmd("node", "add", "n1", "-L", "$port:127.0.0.1:8080", "--temp")
        val tab = s.open("http://127.0.0.1:$port/")
        s.user.fail(WebViewClient.ERROR_CONNECT, "refused")
        repeat(3) { step() }
        assertNull(tab.failure)
        s.user.fail(WebViewClient.ERROR_CONNECT, "refused")
        waitFor("diagnosis") { tab.failure == s.tabs.str(R.string.page_no_service, "Studio PC", "Studio web") }
    }

    /**
     * Expects each back press to undo one level: full screen first, then the page's history, then
     * the browser. At the console, back does not finish the activity.
     */
    @Test fun backLeavesFullScreenThenThePageThenTheConsole() {
        val s = Started()
        val home = "http://127.0.0.1:${freePort()}/"
        val tab = s.open(home)
        s.user.go(home + "notes.txt", true)
        s.user.follow()
        assertTrue(tab.url == home + "notes.txt" && tab.canGoBack)
        s.user.full()
        repeat(3) { step() }
        assertNotNull(s.tabs.fullView)
        s.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("full screen ended"), s.user.got)
        assertTrue(s.tabs.showBrowser)
        repeat(3) { step() }
        s.activity.onBackPressedDispatcher.onBackPressed()
        s.user.follow()
        assertTrue(s.tabs.showBrowser && tab.url == home && tab.canGoForward && !tab.canGoBack)
        tab.goForward()
        s.user.follow()
        assertEquals(home + "notes.txt", tab.url)
        s.user.back()
        s.user.follow()
        s.activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(s.tabs.showBrowser)
        s.activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(s.activity.isFinishing)
    }

    /**
     * Expects a link to another forward to open in a new tab only after a touch; without a touch
     * it asks, and cancel keeps one tab. A link to the control port leaves the tab where it is. An
     * outside address opens in another app once confirmed.
     */
    @Test fun pageLinksOpenOtherForwardsInTabsAskWithoutATouchAndNeverReachTheControlPort() {
        val s = Started()
        val (one, two) = freePort() to freePort()
        s.cmd("node", "add", "n1", "-L", "$one:127.0.0.1:8080", "--temp")
        s.cmd("node", "add", "n2", "-L", "$two:127.0.0.1:5000", "--temp")
        val tab = s.open("http://127.0.0.1:$one/")
        s.user.go("http://127.0.0.1:$two/", false)
        assertTrue(s.user.tap(s.tabs.str(R.string.cancel)))
        assertEquals(listOf(tab), s.tabs.list.toList())
        s.user.go("http://127.0.0.1:$two/", true)
        waitFor("second tab") { s.tabs.current?.title == "NAS files" }
        s.tabs.select(tab)
        s.user.go("http://127.0.0.1:${s.app.core.controlPort}/", true)
        s.user.go("https://example.org/", false)
        assertTrue(s.user.tap(s.tabs.str(R.string.open)))
        assertEquals("https://example.org/", s.started(Intent.ACTION_VIEW)!!.dataString)
        assertEquals("http://127.0.0.1:$one/", tab.url)
        assertFalse(tab.canGoBack)
    }

    /**
     * Expects a new window the console opens for a forward to become a tab titled Studio web, with
     * no outside app started.
     */
    @Test fun consoleNewWindowOpensItsForwardInATab() {
        val s = Started()
        val port = freePort()
        s.cmd("node", "add", "n1", "-L", "$port:127.0.0.1:8080", "--temp")
        assertTrue(s.user.open("http://127.0.0.1:$port/", true))
        waitFor("tab") { s.tabs.current?.title == "Studio web" }
        assertNull(s.started(Intent.ACTION_VIEW))
        // A window's and its nested window's dead renderers are handled, so Android keeps the app.
        val popup = window(s.app.console.webView)!!
        assertTrue(gone(window(popup)!!) && gone(popup))
    }

    /**
     * Expects a page alert to be titled with the tab's title and the console's confirm with the
     * product name. Cancel answers the confirm with false.
     */
    @Test fun pageAndConsoleAlertAndConfirmAreAskedInTheAppsDialog() {
        val s = Started()
        val tab = s.open("http://127.0.0.1:${freePort()}/")
        s.user.ask(false, false, "hi")
        assertEquals(tab.title, shadowOf(s.user.dialog()).title)
        assertTrue(s.user.tap("OK"))
        s.user.ask(true, true, "sure?")
        assertEquals(s.tabs.str(R.string.product), shadowOf(s.user.dialog()).title)
        assertTrue(s.user.tap(s.tabs.str(R.string.cancel)))
        s.user.follow()
        assertEquals(listOf("alert ok", "confirm false"), s.user.got)
    }

    /**
     * Turns the core's status shares array into an object keyed by each share's name, so tests can
     * check for one with has().
     */
    private fun shares(s: Started): JSONObject {
        var out: JSONObject? = null
        s.app.core.status { out = it }
        waitFor("status") { out != null }
        return JSONObject().apply {
            val a = out!!.getJSONArray("shares")
            for (i in 0 until a.length()) put(a.getJSONObject(i).getString("name"), a.getJSONObject(i))
        }
    }

    /**
     * Sends a desk window's NEWS broadcast within the app's package, then steps so the listener
     * has handled it.
     */
    private fun news(s: Started, key: String, event: String, name: String = "") {
        s.app.sendBroadcast(Intent(Desk.NEWS).setPackage(s.app.packageName)
            .putExtra("key", key).putExtra("event", event).putExtra("name", name))
        repeat(3) { step() }
    }
}
