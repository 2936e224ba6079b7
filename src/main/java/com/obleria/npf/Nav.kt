/*
 * Turns the scheme, host and port of a WebView request into a routing decision. decide routes
 * main-frame navigations and hands sub-frame requests to blockRequest, which can also judge any
 * request on its own. isPageHost and isForward single out the local page and its forwards, and
 * mediaAsk reuses isForward to choose capture resources.
 */
package com.obleria.npf

/*
 * Decides where WebView navigations and requests may go, and which capture
 * resources a page gets asked about.
 */
object Nav {

    // schemes that load inside the page itself
    private val INSIDE = setOf("about", "blob", "data", "javascript")

    // resource hosts of the local page
    private val RES_HOST = Regex("r[0-9a-f]{20}\\.localhost")

    fun isLoopback(host: String?): Boolean {
        // Brackets of an IPv6 literal are stripped first, so "[::1]" counts as "::1"; a null host
        // is never loopback.
        val h =
                host?.lowercase()?.removePrefix("[")?.removeSuffix("]") ?: return false
        return h == "localhost" ||
                h.endsWith(".localhost") ||
                h.startsWith("127.") ||
                h == "0.0.0.0" ||
                h == "::1" ||
                h == "::" ||
                h == "0:0:0:0:0:0:0:1"
    }

    // whether a host is the local page's: 127.0.0.1, localhost or an
    // r<hex>.localhost resource host
    fun isPageHost(host: String?): Boolean {
        val h = host?.lowercase() ?: return false
        return h == "127.0.0.1" || h == "localhost" || RES_HOST.matches(h)
    }

    // port range used by forwards
    val FORWARD_PORTS = 20000..29999

    /*
     * An http(s) address on the page host, at a port other than the control
     * port.
     */
    fun isForward(
            scheme: String?,
            host: String?,
            port: Int,
            controlPort: Int
    ): Boolean =
            (scheme == "http" || scheme == "https") &&
                    isPageHost(host) &&
                    port > 0 &&
                    port != controlPort

    // where a request goes; gesture tells whether the user started it
    enum class Go {
        LOAD,
        TAB,
        OUTSIDE,
        ASK_TAB,
        ASK_OUTSIDE,
        BLOCK
    }

    fun decide(
            scheme: String?,
            host: String?,
            port: Int,
            mainFrame: Boolean,
            gesture: Boolean,
            ownPort: Int,
            controlPort: Int
    ): Go {
        val s = scheme?.lowercase()
        if (s in INSIDE) return Go.LOAD
        val web = s == "http" || s == "https"
        // Sub-frames never open a tab or leave the app: only http(s) that blockRequest lets
        // through loads, and a mailto: frame is blocked.
        if (!mainFrame) return if (web && !blockRequest(host, port, ownPort)) Go.LOAD else Go.BLOCK
        return when {
            // loopback: our own page loads here, a forward opens in a tab,
            // anything else is blocked
            web && isLoopback(host) ->
                    if (port == ownPort && isPageHost(host)) Go.LOAD
                    else if (!isForward(s, host, port, controlPort)) Go.BLOCK
                    else if (gesture) Go.TAB else Go.ASK_TAB
            // everything else goes outside the app
            gesture -> Go.OUTSIDE
            else -> Go.ASK_OUTSIDE
        }
    }

    /*
     * For any request: loopback is only allowed on our own port, and other
     * hosts are blocked on the forward ports.
     */
    fun blockRequest(host: String?, port: Int, ownPort: Int): Boolean {
        return if (isLoopback(host)) {
            port != ownPort
        } else {
            port in FORWARD_PORTS
        }
    }

    /*
     * The camera and microphone resources to ask about: only for a forward
     * address on our own port, and null when there are none.
     */
    const val AUDIO = "android.webkit.resource.AUDIO_CAPTURE"
    const val VIDEO = "android.webkit.resource.VIDEO_CAPTURE"

    fun mediaAsk(
            scheme: String?,
            host: String?,
            port: Int,
            ownPort: Int,
            controlPort: Int,
            wants: Collection<String>
    ): Set<String>? {
        if (!isForward(scheme, host, port, controlPort) || port != ownPort) {
            return null
        }
        val all = setOf(AUDIO, VIDEO)
        // Unknown names are dropped and duplicates merge, so [VIDEO, "x", VIDEO] gives {VIDEO}; a
        // list with neither name gives null.
        return wants.filter { it in all }.toSet().takeIf { it.isNotEmpty() }
    }
}
