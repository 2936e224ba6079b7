/*
 * The pure rules the jobs rest on: launches, window states, navigation, certificate pins, shares
 * and payment results.
 */
package com.obleria.npf

import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class LaunchesTest {
    @Test fun parseKeepsOnlyThePinnedAddressForEachScheme() {
        val rdp = "rdp://full%20address=s:127.0.0.1:20001"
        assertEquals(Launches.Launch("rdp", 20001, rdp, "127.0.0.1:20001", ""), Launches.parse(rdp, 20001, "", ""))
        assertEquals(Launches.Launch("ssh", 20001, "ssh://root@127.0.0.1:20001", "my box", "n1"),
            Launches.parse("ssh://root@127.0.0.1:20001", 20001, " my\u0000box ", "n1"))
        assertEquals("ssh://127.0.0.1:20001", Launches.parse("ssh://127.0.0.1:20001", 20001, "", "")?.uri)
        assertNull(Launches.parse("ssh://root@127.0.0.1:20001?cmd=rm", 20001, "", ""))
        assertNull(Launches.parse(rdp, 20002, "", ""))
        assertNull(Launches.parse("vnc://127.0.0.1:19999", 19999, "", ""))
        assertNull(Launches.parse("http://127.0.0.1:20001", 20001, "", ""))
    }

    @Test fun pageRebuildsLoopbackAddressesAndRefusesTheControlPort() {
        assertEquals(Launches.Launch("http", 8080, "http://127.0.0.1:8080/a?b#c", "127.0.0.1:8080", "Pad"),
            Launches.page("http://localhost:8080/a?b#c", "", "Pad", 2441))
        assertEquals("https://127.0.0.1:443/", Launches.page("https://r0123456789abcdef0123.localhost:443/", "", "", 2441)?.uri)
        assertNull(Launches.page("http://127.0.0.1:2441/", "", "", 2441))
        assertNull(Launches.page("http://127.0.0.1:99999/", "", "", 2441))
        assertNull(Launches.page("http://example.com:80/", "", "", 2441))
    }

    /**
     * The right-to-left override between a and b becomes a space and the trailing newline goes. 45
     * characters are cut to 39 plus an ellipsis, 40 in all.
     */
    @Test fun textCleansAndCaps() {
        assertEquals("a b", Launches.text(" a\u202Eb\n"))
        assertEquals("x".repeat(39) + "\u2026", Launches.text("x".repeat(45)))
    }

    /**
     * An entry on port, labelled "p" plus the port, busy since the given time (0 by default).
     */
    private fun entry(port: Int, busy: Long = 0) = Launches.Entry(Launches.Launch("vnc", port, "", "p$port", ""), busy)

    /**
     * With the list at MAX, adding port 5 again drops the old 5 and puts the new one last. Adding
     * a new port MAX+1 drops the oldest entry, port 1, instead.
     */
    @Test fun addReplacesThePortAndKeepsTheNewest() {
        val full = (1..Launches.MAX).map { entry(it) }
        assertEquals((1..Launches.MAX).filter { it != 5 } + 5, Launches.add(full, entry(5).launch, 9).map { it.launch.port })
        assertEquals((2..Launches.MAX + 1).toList(), Launches.add(full, entry(Launches.MAX + 1).launch, 9).map { it.launch.port })
    }

    /**
     * With forwards known at time 1000: port 2 has no forward and is dropped; port 1 has 2 conns,
     * so its busy time becomes 1000 and its device loses the bell character; port 3 has 0 conns
     * and keeps busy 0. With no forwards known, entries are kept unchanged at 1000, but at IDLE_MS
     * all three, busy since 0, are dropped.
     */
    @Test fun pollDropsGoneAndIdleEntriesAndStampsLiveOnes() {
        val list = listOf(entry(1), entry(2), entry(3))
        val fwds = mapOf(1 to Launches.Fwd(2, "Pad\u0007"), 3 to Launches.Fwd(0, ""))
        val polled = Launches.poll(list, fwds, 1000)
        assertEquals(listOf(1 to 1000L, 3 to 0L), polled.map { it.launch.port to it.busy })
        assertEquals("Pad", polled[0].launch.device)
        assertEquals(emptyList<Launches.Entry>(), Launches.poll(list, null, Launches.IDLE_MS))
        assertEquals(list, Launches.poll(list, null, 1000))
    }
}

/**
 * page weighs its two flags first, then the link's path, then its status.
 */
class WindowsTest {
    /**
     * A page with both flags false, so only the link decides.
     */
    private fun page(status: String, path: String?) = Windows.page(false, false, Windows.Link(status, path))

    /**
     * First flag with second gives RECONNECTING even with no link, and the first alone gives
     * FAILED. With no link the result is NONE. Path "none" gives CONNECTING when connected and
     * IDLE when "on demand". An empty path while connected gives CONNECTED, and a null path while
     * retrying gives AWAY. An unknown status falls to the path: empty gives NONE, p2p gives
     * DIRECT, relay gives RELAYED.
     */
    @Test fun pageWeighsFlagsThenPathThenStatus() {
        assertEquals(Windows.State.RECONNECTING, Windows.page(true, true, null))
        assertEquals(Windows.State.FAILED, Windows.page(true, false, Windows.Link("connected", "direct")))
        assertEquals(Windows.State.NONE, Windows.page(false, false, null))
        assertEquals(Windows.State.CONNECTING, page("connected", "none"))
        assertEquals(Windows.State.IDLE, page("on demand", "none"))
        assertEquals(Windows.State.CONNECTED, page("connected", ""))
        assertEquals(Windows.State.AWAY, page("retrying", null))
        assertEquals(Windows.State.NONE, page("odd", ""))
        assertEquals(Windows.State.DIRECT, page("odd", "p2p"))
        assertEquals(Windows.State.RELAYED, page("odd", "relay"))
        assertEquals(Windows.State.CONNECTED, Windows.desk(null))
    }

    /**
     * names keeps a string value only if it still has visible text once cleaned: the tab becomes a
     * space, and a lone direction mark leaves nothing. It drops the key with a space and the
     * non-string value. peerOf returns the part before the bar, or "" when there is none.
     */
    @Test fun namesKeepPeerKeysWithShownText() {
        assertEquals(mapOf("n1" to "A B"),
            Windows.names(mapOf("n1" to "A\tB", "bad key" to "x", "n2" to 3, "n3" to "\u200E")))
        assertEquals("n1", Windows.peerOf("n1|desktop"))
        assertEquals("", Windows.peerOf("n1"))
    }
}

/**
 * The page's own forward is 20001 and the control port is 2441 in every case below.
 */
class NavTest {
    private fun decide(scheme: String?, host: String?, port: Int, main: Boolean, gesture: Boolean = true) =
        Nav.decide(scheme, host, port, main, gesture, 20001, 2441)

    /**
     * In the main frame, javascript and the own forward load in place. Another loopback forward
     * opens a tab, asking first when there was no gesture. The control port and ::1 are blocked.
     * An outside site goes out of the app, again asking when there was no gesture.
     */
    @Test fun decideLoadsOwnPageOpensForwardsInTabsAndSendsTheRestOut() {
        assertEquals(Nav.Go.LOAD, decide("javascript", null, -1, true))
        assertEquals(Nav.Go.LOAD, decide("http", "127.0.0.1", 20001, true))
        assertEquals(Nav.Go.TAB, decide("http", "localhost", 20002, true))
        assertEquals(Nav.Go.ASK_TAB, decide("http", "localhost", 20002, true, false))
        assertEquals(Nav.Go.BLOCK, decide("http", "127.0.0.1", 2441, true))
        assertEquals(Nav.Go.BLOCK, decide("http", "[::1]", 20002, true))
        assertEquals(Nav.Go.OUTSIDE, decide("https", "example.com", 443, true))
        assertEquals(Nav.Go.ASK_OUTSIDE, decide("https", "example.com", 443, true, false))
    }

    /**
     * In a sub-frame only the outside https site loads. The outside host on port 20005, the
     * loopback forward and mailto are all blocked.
     */
    @Test fun subFramesOnlyLoadWhatBlockRequestAllows() {
        assertEquals(Nav.Go.LOAD, decide("https", "example.com", 443, false))
        assertEquals(Nav.Go.BLOCK, decide("https", "example.com", 20005, false))
        assertEquals(Nav.Go.BLOCK, decide("http", "127.0.0.1", 20002, false))
        assertEquals(Nav.Go.BLOCK, decide("mailto", null, -1, false))
    }

    /**
     * Only the page on its own forward may ask, and only for the media kinds Nav knows, with the
     * duplicate request folded into one. Another forward's page, or a list with nothing known,
     * gives null.
     */
    @Test fun mediaIsAskedOnlyForTheOwnForward() {
        val wants = listOf(Nav.VIDEO, "x", Nav.VIDEO)
        assertEquals(setOf(Nav.VIDEO), Nav.mediaAsk("http", "127.0.0.1", 20001, 20001, 2441, wants))
        assertNull(Nav.mediaAsk("http", "127.0.0.1", 20002, 20001, 2441, wants))
        assertNull(Nav.mediaAsk("http", "127.0.0.1", 20001, 20001, 2441, listOf("x")))
    }
}

class CertPinTest {
    /** A self-signed test certificate. */
    private val cert = CertificateFactory.getInstance("X.509").generateCertificate(Base64.getDecoder().decode(
        "MIIBcjCCARmgAwIBAgIUKlSGX11TGTupZqCewWGQsvaple0wCgYIKoZIzj0EAwIwDjEMMAoGA1UEAwwDbnBmMCAXDTI2MTIyNTEzMTEwMloYDzIxMjYxMjAxMTMxMTAyWjAOMQwwCgYDVQQDDANucGYwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARsGR0y4V2nTTf7xGsE0p5SEE4YobR7sxSGynRvDlswtXZJHMhTw8c3Wkn2DenbHJbwJ7Ac8DEEX6B2PuUCMjCGo1MwUTAdBgNVHQ4EFgQUunS6wAr/6k8AVuJlEhSwr9D/+CYwHwYDVR0jBBgwFoAUunS6wAr/6k8AVuJlEhSwr9D/+CYwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNHADBEAiBvs3U0m6ZU55eX0LO5RKITJKP25IQf0S0JO6Y/glEaAwIgRVPwrbz7mMI+bvMnDoa+qm0FYrsWCcV0ATmbpwD8Eaw=").inputStream()) as X509Certificate

    /**
     * fingerprint gives uppercase hex. A pin given in lowercase still matches the same
     * certificate. A wrong pin, a null chain, and any client check all throw here.
     */
    @Test fun trustsOnlyThePinnedCertificate() {
        assertEquals("E3B0C44298FC1C149AFBF4C8996FB92427AE41E4649B934CA495991B7852B855", CertPin.fingerprint(ByteArray(0)))
        CertPin.Trust(CertPin.fingerprint(cert.encoded).lowercase()).checkServerTrusted(arrayOf(cert), "RSA")
        assertThrows(CertificateException::class.java) { CertPin.Trust("00").checkServerTrusted(arrayOf(cert), "RSA") }
        assertThrows(CertificateException::class.java) { CertPin.Trust("00").checkServerTrusted(null, "RSA") }
        assertThrows(CertificateException::class.java) { CertPin.Trust("00").checkClientTrusted(arrayOf(cert), "RSA") }
    }
}

/**
 * Work is queued by the first executor and answers are delivered inline by the second. Running the
 * queue backwards finishes the first "a" last, yet only its newer call, 2, is answered, after b's
 * 3. lastId gives 5 for 3 with [5, 2], and keeps 3 when the list is empty.
 */
class SharesTest {
    @Test fun onlyTheNewestCallPerNameIsAnswered() {
        val work = mutableListOf<Runnable>()
        val told = mutableListOf<Int>()
        val shares = Shares(Executor { work += it }, Executor { it.run() })
        shares.submit("a", { 1 }) { told += it }
        shares.submit("a", { 2 }) { told += it }
        shares.submit("b", { 3 }) { told += it }
        work.reversed().forEach { it.run() }
        assertEquals(listOf(3, 2), told)
        assertEquals(5, Shares.lastId(3, listOf(5, 2)))
        assertEquals(3, Shares.lastId(3, emptyList()))
    }
}

/**
 * order passes "o-1|a@b" but gives "" for a space or for 65 characters. For Alipay, 9000 is ok,
 * 8000 fails as pending, and any other code fails tagged with its digits only, so "12a34" becomes
 * 1234. For WeChat, -2 is a cancel and other codes fail tagged with the code.
 */
class PayRulesTest {
    @Test fun ordersAndResultsAreMapped() {
        assertEquals("o-1|a@b", Pay.order("o-1|a@b"))
        assertEquals("", Pay.order("bad order"))
        assertEquals("", Pay.order("x".repeat(65)))
        assertEquals("ok" to null, Pay.alipayResult("9000"))
        assertEquals("fail" to "pending", Pay.alipayResult("8000"))
        assertEquals("fail" to "alipay:1234", Pay.alipayResult("12a34"))
        assertEquals("cancel" to null, Pay.wechatResult(-2))
        assertEquals("fail" to "wechat:-1", Pay.wechatResult(-1))
    }
}
