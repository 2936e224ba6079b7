/*
 * Runs the npf core inside the app process. start copies the bundled config into app-private
 * storage, then tries each port in the console range until the core comes up, and records the
 * port, token and console address. It also tells the core which network lies under a VPN and arms
 * a watchdog that revives the core every CHECK_MS. Every query goes through status (a GET) or cmd
 * (a POST) to the loopback control plane on the io pool, and the result is posted back to the main
 * looper. Neither does anything until a start has set controlPort.
 */
package com.obleria.npf

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/*
 * npf runs in-process; its control plane is a loopback HTTP server guarded
 * by a bearer token
 */
class Core(private val ctx: Context) {

    /**
     * CHECK_MS is the delay check uses to rearm itself after each tick.
     */
    companion object {
        /** watchdog interval */
        const val CHECK_MS = 3000L
    }

    /**
     * This is Compose state. It is non-null only after a start that got both an address and a
     * token; stop clears it, and revive reads it as "came up and was not stopped".
     */
    var consoleUrl by mutableStateOf<String?>(null)
        private set
    /**
     * 0 means no core is reachable; status and cmd answer at once with null or -1 when they see
     * it.
     */
    var controlPort = 0
        private set
    /**
     * The bearer token sent on every control request; stop does not clear it, and the next
     * successful start replaces it.
     */
    var token = ""
        private set
    /**
     * The reason the last start failed; each start clears it first.
     */
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * The last handle passed to Npf.setNetwork; -1 differs from underVpn's 0, so the first
     * networksChanged after each start always reports.
     */
    private var under = -1L
    /** how many times the core has come up in this process */
    var starts by mutableIntStateOf(0)
        private set

    /** invoked each time the core comes up */
    var started: (() -> Unit)? = null

    /**
     * This keeps a single check loop posted however many times start succeeds.
     */
    private var watchdog = false
    /**
     * Ten console ports; each gets one attempt per start.
     */
    private val ports = 2441..2450
    private val main = Handler(Looper.getMainLooper())
    /**
     * The cached pool runs the blocking HTTP calls and port probes so the main thread never waits
     * on them.
     */
    private val io: ExecutorService = Executors.newCachedThreadPool()
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)

    /** start the in-process core (no-op if already running) */
    fun start() {
        if (Npf.running()) return  /* already up; never start twice */
        error = null

        /* assets/config/ -> app-private dir (the core reads config files, not assets) */
        val cfg = File(ctx.noBackupFilesDir, "config")
        // A failure here sets error and returns before any port is tried.
        try {
            cfg.mkdirs()
            // If assets.list returns null the loop is empty; files with the same name are
            // overwritten on every start.
            for (name in ctx.assets.list("config") ?: emptyArray()) {
                ctx.assets.open("config/$name").use { input ->
                    File(cfg, name).outputStream().use { input.copyTo(it) }
                }
            }
        } catch (e: Exception) {
            error = "the configuration: ${e.message}"
            return
        }

        val node = File(ctx.noBackupFilesDir, "npf")
        var last: String? = null
        /* try each port in the console range until the core starts */
        for (port in ports) {
            // Npf.start returns null on success or an error text; that text is kept so it can be
            // reported if every port fails.
            val err = Npf.start(cfg.path, node.path, "127.0.0.1:$port", BuildConfig.VERSION_NAME)
            if (err != null) { last = err; continue }
            val url = Npf.consoleUrl()
            val tok = Npf.token()
            // A started core with no address or token is stopped, and the remaining ports are not
            // tried.
            if (url == null || tok == null) {
                Npf.stop()
                error = "no console address"
                return
            }
            // The fields are set before starts++ and started run, so listeners already see the new
            // port and token.
            controlPort = port
            token = tok
            consoleUrl = url
            starts++
            started?.invoke()

            /* tell the core which network lies under a VPN, and keep
               telling it as networks change */
            watchNetworks()

            /* if the core ever dies, bring it back */
            if (!watchdog) {
                watchdog = true
                main.postDelayed(::check, CHECK_MS)
            }
            return
        }
        // Every port failed, so error holds the message from the last port, 2450.
        error = last
    }

    /** the handle of the best non-VPN internet network while a VPN is up,
     * or 0 when no VPN is up; validated networks, then Wi-Fi, are preferred */
    private fun underVpn(): Long {
        // Networks whose capabilities come back null are dropped.
        val nets = cm.allNetworks.mapNotNull { n ->
            cm.getNetworkCapabilities(n)?.let { n to it }
        }
        if (nets.none { (_, c) -> c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }) return 0
        // compareBy puts false before true, so validated Wi-Fi ranks first, then validated
        // non-Wi-Fi, then unvalidated Wi-Fi. For example, with a VPN up and an unvalidated Wi-Fi
        // plus a validated cellular network, the cellular handle wins.
        return nets.filter { (_, c) ->
            !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.sortedWith(
            compareBy({ !it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) },
                      { !it.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) })
        ).firstOrNull()?.first?.networkHandle ?: 0
    }

    private fun networksChanged() {
        // Any ConnectivityManager failure is treated as "no VPN", which is handle 0.
        val h = try { underVpn() } catch (_: Exception) { 0L }
        // If the handle is unchanged, nothing is sent, so repeated callbacks for the same state
        // cost nothing.
        if (h == under) return
        under = h
        Npf.setNetwork(h)
    }

    private fun watchNetworks() {
        // Each core that comes up is told afresh; the callback is registered once per Core, even
        // across restarts.
        under = -1L
        networksChanged()
        if (watching) return
        watching = true
        // Removing NOT_VPN lets the request match VPN networks too, so a VPN coming or going
        // triggers a recheck.
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),
            object : ConnectivityManager.NetworkCallback() {
                // Each event is reposted to main, so under is only read and written on the main
                // thread.
                override fun onAvailable(n: Network) { main.post { networksChanged() } }
                override fun onLost(n: Network) { main.post { networksChanged() } }
                override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) {
                    main.post { networksChanged() }
                }
            }
        )
    }

    private var watching = false

    /**
     * After stop, consoleUrl is null, so revive and the watchdog leave a deliberately stopped core
     * down.
     */
    fun stop() {
        Npf.stop()
        consoleUrl = null
        controlPort = 0
    }

    /** restart a core that died after coming up; returns true when it was restarted */
    fun revive(): Boolean {
        // This restarts only a core that came up (consoleUrl set) and is no longer running.
        if (consoleUrl == null || Npf.running()) return false
        stop()
        start()
        return true
    }

    /** watchdog tick: revive any crashed core, then rearm */
    private fun check() {
        // The result is ignored; the tick rearms every time, so the loop lasts as long as the
        // process.
        revive()
        main.postDelayed(::check, CHECK_MS)
    }

    /** whether a navigation to [url] counts as a forward of this core */
    fun isForward(url: Uri) =
        Nav.isForward(url.scheme, url.host, url.port, controlPort)

    /** raw core status JSON, fetched off the main thread */
    fun status(done: (JSONObject?) -> Unit) {
        // The port and token are read on the calling thread before the worker runs.
        val port = controlPort
        // When no core is up, done(null) runs at once on the caller's thread, not via the main
        // looper.
        if (port == 0) return done(null)
        val tok = token
        io.execute {
            val result = try {
                val conn = URL("http://127.0.0.1:$port/v1/status").openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.setRequestProperty("Authorization", "Bearer $tok")
                try {
                    // An HTTP error status throws from inputStream, and malformed JSON throws too;
                    // both end as null.
                    JSONObject(conn.inputStream.bufferedReader().readText())
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {
                null
            }
            // done always runs on the main thread, with null for any failure.
            main.post { done(result) }
        }
    }

    private fun peers(j: JSONObject?): List<JSONObject> = objects(j?.optJSONArray("peers"))

    private fun objects(a: JSONArray?): List<JSONObject> {
        a ?: return emptyList()
        // Entries that are not JSON objects are skipped.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    /* JSON null reads as empty */
    private fun str(o: JSONObject, k: String) =
        if (o.isNull(k)) "" else o.optString(k)

    /**
     * a forward's listen port and target "host:port": `listen_port` when
     * set, else `port`; null when any part is missing
     */
    private fun parse(m: JSONObject): Pair<Int, String>? {
        // listen_port wins only when positive; {"listen_port":0,"port":8080} gives 8080.
        val port = (m.optInt("listen_port", 0).takeIf { it > 0 })
            ?: m.optInt("port", 0)
        var host = str(m, "target_host")
        val tport = m.optInt("target_port", 0)
        if (port <= 0 || host.isEmpty() || tport <= 0) return null
        if (host == "localhost") host = "127.0.0.1"
        else if (host.contains(":")) host = "[$host]"  /* bare IPv6 -> RFC 3986 literal */
        return port to "$host:$tport"
    }

    /**
     * local forwards from core status: listen port -> connections + peer name.
     * null when status is unreachable; an empty map means there are no forwards
     */
    fun forwards(
        names: Map<String, String>,
        done: (Map<Int, Launches.Fwd>?) -> Unit,
    ) {
        status { j ->
            if (j == null) return@status done(null)
            val out = HashMap<Int, Launches.Fwd>()
            for (p in peers(j)) {
                // A name found in names overrides the peer's own nick, label or name, in that
                // order.
                val peer = names[str(p, "name")]
                    ?: str(p, "nick").ifEmpty { str(p, "label").ifEmpty { str(p, "name") } }
                for (m in objects(p.optJSONArray("mappings"))) {
                    if (str(m, "kind") != "local") continue
                    val lp = parse(m)?.first ?: continue
                    // If two local mappings share a listen port, the one read later replaces the
                    // earlier.
                    out[lp] = Launches.Fwd(m.optInt("conns", 0), peer)
                }
            }
            done(out)
        }
    }

    /**
     * each node's status and media path for the peer panel; an established
     * session's path fills in where the peer reports none.
     * null when status is unreachable
     */
    fun links(done: (Map<String, Windows.Link>?) -> Unit) {
        status { j ->
            if (j == null) return@status done(null)
            val out = HashMap<String, Windows.Link>()
            for (p in peers(j)) {
                // An empty path becomes null so that sessions can fill it in below.
                out[str(p, "name")] = Windows.Link(
                    str(p, "status"),
                    str(p, "path").ifEmpty { null },
                )
            }
            for (s in objects(j.optJSONArray("sessions"))) {
                val sp = str(s, "path")
                // Only established sessions with a real path can supply one.
                if (str(s, "state") != "established" || sp.isEmpty() || sp == "none") continue
                val cur = out[str(s, "peer")]
                // A peer missing from the peers list has a null cur, so it is added with the
                // status "connected".
                if (cur?.path.let { it.isNullOrEmpty() || it == "none" }) {
                    out[str(s, "peer")] = Windows.Link(
                        cur?.status ?: "connected", sp,
                    )
                }
            }
            done(out)
        }
    }

    /** what a local port is attaching to, for the in-app loading screen */
    data class Forward(val key: String, val title: String, val subtitle: String)

    /**
     * the forward behind a loopback port: key "peer|target", the service's
     * display title and the peer's display name
     */
    fun describe(url: Uri, done: (Forward) -> Unit) {
        val port = url.port
        /**
         * If j is null, peers is empty and the port-only fallback is used; url.port is -1 when the
         * URL has none, which matches no forward.
         */
        status { j ->
            for (p in peers(j)) {
                val name = str(p, "name")
                for (m in objects(p.optJSONArray("mappings"))) {
                    if (str(m, "kind") != "local") continue
                    val (lp, target) = parse(m) ?: continue
                    if (lp != port) continue
                    val svc = objects(p.optJSONArray("resources")).firstOrNull { r ->
                        str(r, "target").replace("localhost:", "127.0.0.1:") == target
                    }
                    val node = str(p, "nick").ifEmpty { str(p, "label") }.ifEmpty { name }
                    val ttl = if (svc != null)
                        str(svc, "title").ifEmpty { str(svc, "name") }.ifEmpty { target }
                    else target
                    // The "name|target" key is the format that reopenForward, diagnose, port and
                    // wake split at the first "|".
                    done(Forward("$name|$target", ttl, node))
                    return@status
                }
            }
            // This fallback key has no "|", so those key-based methods reject it.
            done(Forward("127.0.0.1:$port", "127.0.0.1:$port", ""))
        }
    }

    /** diagnosis of a page that failed to load, decides what the fallback offers */
    enum class PageTrouble { GONE, NO_SERVICE, AWAY, BROKEN }

    /**
     * re-issue a client forward as a temporary one on a free local port:
     * [want] if free, else a random one
     */
    @Suppress("MagicNumber")
    fun reopenForward(key: String, want: Int, done: (Int?, String) -> Unit) {
        // A key without "|" ends at once with a null port and empty text.
        val (node, target) = key.split("|", limit = 2).takeIf { it.size == 2 }
            ?: return done(null, "")
        io.execute {
            // want is tried first, then 8 random ports in 20000..29999.
            val candidates = listOf(want) + List(8) { 20000 + Random.nextInt(10000) }
            val port = candidates.firstOrNull {
                // Ports outside 1024..65535 are skipped without being probed, so a want of 0 or 80
                // falls through to the random ones.
                it in 1024..65535 && portFree(it)
            }
            main.post {
                if (port == null) return@post done(null, "no free port")
                cmd(listOf("node", "add", node, "-L", "$port:$target", "--temp")) { code, out ->
                    /* need_account / terminal_unverified outcomes are reported
                    by their first line; anything else by its last non-blank line */
                    val text = out.trim().let { t ->
                        if (t.startsWith("need_account:") || t.startsWith("terminal_unverified:"))
                            // For example, "need_account: sign in\nmore" reports "need_account:
                            // sign in", while "a\nb\n\n" reports "b".
                            t.lines().first()
                        else t.lines().lastOrNull { it.isNotBlank() } ?: "npf not running"
                    }
                    // The port is reported only when the command exits with 0; the text is
                    // reported either way.
                    done(port.takeIf { code == 0 }, text)
                }
            }
        }
    }

    /** whether a loopback port can be bound right now */
    private fun portFree(p: Int): Boolean =
        try {
            // A bind to loopback that succeeds means the port was free; the socket is closed
            // immediately.
            ServerSocket(p, 1, InetAddress.getByName("127.0.0.1")).close()
            true
        } catch (_: Exception) {
            false
        }

    /**
     * why a page failed, from a status read: an unknown peer or one that is
     * retrying / ended / waiting is AWAY; a connected peer no longer
     * exporting the target GONE; one still exporting it NO_SERVICE; else BROKEN
     */
    fun diagnose(key: String, done: (PageTrouble) -> Unit) {
        // A malformed key is diagnosed BROKEN without reading status.
        val (node, target) = key.split("|", limit = 2).takeIf { it.size == 2 }
            ?: return done(PageTrouble.BROKEN)
        status { j ->
            done(
                run {
                    // An unreachable status (j null) leaves no peers, so the result is AWAY.
                    val p = peers(j).firstOrNull { str(it, "name") == node }
                        ?: return@run PageTrouble.AWAY
                    val st = str(p, "status")
                    // A JSON null for resources is treated the same as a missing array.
                    val exports = if (p.isNull("resources")) null
                        else p.optJSONArray("resources")
                    // For example, "retrying" gives AWAY, while "connected" with no resources
                    // array gives BROKEN.
                    if (st != "connected" || exports == null)
                        if (st.startsWith("retry") || st.startsWith("ended") ||
                            st.startsWith("waiting")
                        )
                            PageTrouble.AWAY
                        else PageTrouble.BROKEN
                    else if (objects(exports)
                            .any { str(it, "target").replace("localhost:", "127.0.0.1:") == target }
                    )
                        PageTrouble.NO_SERVICE
                    else PageTrouble.GONE
                },
            )
        }
    }

    /** the local port currently serving "node|target", or null */
    fun port(of: String, done: (Int?) -> Unit) {
        val (node, target) = of.split("|", limit = 2).takeIf { it.size == 2 }
            ?: return done(null)
        status { j ->
            val p = peers(j).firstOrNull { str(it, "name") == node }
            // A missing peer gives objects(null), an empty list, so done receives null.
            val port = objects(p?.optJSONArray("mappings"))
                .firstNotNullOfOrNull { m ->
                    parse(m)?.takeIf { str(m, "kind") == "local" && it.second == target }?.first
                }
            done(port)
        }
    }

    /** ask the core to wake the node of a "node|target" key; the result is ignored */
    fun wake(key: String) {
        if ("|" !in key) return
        // Only the node part before the first "|" is sent.
        cmd(listOf("node", "wake", key.substringBefore("|"))) { _, _ -> }
    }

    /**
     * the core's CLI over the control plane, off the main thread;
     * reports exit code and output, or -1 and "" on failure
     */
    fun cmd(argv: List<String>, done: (Int, String) -> Unit) {
        val port = controlPort
        // Without a control port the reply is -1 and "", delivered at once on the caller's thread.
        if (port == 0) return done(-1, "")
        val tok = token
        io.execute {
            var code = -1
            var out = ""
            try {
                val conn = URL("http://127.0.0.1:$port/v1/cmd").openConnection()
                    as HttpURLConnection
                conn.connectTimeout = 5000
                // The read timeout is 30 s, longer than status's 5 s, because a command may take
                // time to finish.
                conn.readTimeout = 30000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Authorization", "Bearer $tok")
                conn.setRequestProperty("Content-Type", "application/json")
                try {
                    conn.outputStream.use {
                        // The body is {"argv":[...]}, with each argument as a JSON string.
                        it.write(JSONObject().put("argv", JSONArray(argv)).toString().toByteArray())
                    }
                    val reply = JSONObject(conn.inputStream.bufferedReader().readText())
                    // A reply without "code" counts as -1.
                    code = reply.optInt("code", -1)
                    out = str(reply, "out")
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {}
            // Any failure leaves -1 and "", which reopenForward turns into "npf not running".
            main.post { done(code, out) }
        }
    }
}
