package com.obleria.npf

/**
 * Pure rules for client-side handoffs that a browser link cannot open:
 * remote desktop (`rdp://`), VNC, SSH, and loopback web pages. Everything
 * here takes inputs and returns values, with no platform access.
 */
object Launches {

    /**
     * Upper bound on the list that add returns; entries at the front are cut first.
     */
    const val MAX = 16
    /**
     * Length cap for text output, with the ellipsis counted.
     */
    const val NAME_MAX = 40

    /** Interval, in milliseconds, between polls of the forwards. */
    const val POLL_MS = 20_000L

    /**
     * How long an entry can go without a live connection before [poll]
     * drops it.
     */
    const val IDLE_MS = 10 * 60 * 1000L

    /** An optional POSIX-style user name allowed in an `ssh://` handoff. */
    private const val USER = "[A-Za-z0-9_][A-Za-z0-9._-]{0,31}"

    /**
     * uri is rebuilt or checked against the pinned address; name falls back to that address when
     * it cleans to empty.
     */
    data class Launch(
        val scheme: String,
        val port: Int,
        val uri: String,
        val name: String,
        val device: String,
    ) {
        val address: String get() = "127.0.0.1:$port"
    }

    /**
     * Reduce a handoff URL to a [Launch] pinned to the loopback port, or null
     * when it does not have the allowed shape for its scheme.
     */
    fun parse(url: String, port: Int, name: String, node: String): Launch? {
        // Long input is turned away before any matching.
        if (url.length > 200) return null
        // Any port outside Nav.FORWARD_PORTS gives null, whatever the URL.
        if (port !in Nav.FORWARD_PORTS) return null
        val address = "127.0.0.1:$port"
        // A URL without "://" gets an empty scheme and falls through to null.
        val scheme = url.substringBefore("://", missingDelimiterValue = "")
        val rest = url.substringAfter("://")
        val uri = when (scheme) {
            // Only the exact full-address form for this port is allowed.
            "rdp" -> url.takeIf { rest == "full%20address=s:$address" }
            // Allow only an optional user name in front of the pinned address;
            // any other URI field is dropped and the URI is rebuilt.
            "ssh" -> Regex("""(?:($USER)@)?127\.0\.0\.1:$port""").matchEntire(rest)
                ?.let { m -> (if (m.groupValues[1].isEmpty()) "ssh://" else "ssh://${m.groupValues[1]}@") + address }
            "vnc" -> url.takeIf { rest == address }
            else -> null
        } ?: return null
        return Launch(scheme, port, uri, text(name).ifEmpty { address }, text(node))
    }

    /**
     * [Launch] for a loopback http(s) URL, or null when it is not one, its
     * port is out of range, or it points at [controlPort].
     */
    fun page(url: String, name: String, device: String, controlPort: Int): Launch? {
        if (url.length > 2_000) return null
        // Group 1 is the scheme, group 2 the port digits, group 3 the optional tail.
        val m = PAGE.matchEntire(url) ?: return null
        // At most five digits, so toInt cannot overflow; values like 99999 are turned away next.
        val port = m.groupValues[2].toInt()
        if (port !in 1..65_535 || port == controlPort) return null
        val address = "127.0.0.1:$port"
        // Rebuild the URI on the 127.0.0.1 address, keeping the path, query
        // and fragment.
        val uri = "${m.groupValues[1]}://$address${m.groupValues[3]}"
        return Launch(m.groupValues[1], port, uri, text(name).ifEmpty { address }, text(device))
    }

    /**
     * Loopback http(s) URLs on 127.0.0.1, localhost or an
     * r<20 hex digits>.localhost host, with an optional tail.
     */
    private val PAGE = Regex("""(https?)://(?:127\.0\.0\.1|localhost|r[0-9a-f]{20}\.localhost):(\d{1,5})([/?#][^\s]*)?""")

    /**
     * Replace control and bidi-formatting characters with spaces, trim, and
     * cap at [NAME_MAX] characters with an ellipsis.
     */
    fun text(s: String): String {
        val clean = s.replace(Regex("[\\p{Cntrl}\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]"), " ").trim()
        // A 45-character name keeps its first 39 characters, minus trailing spaces, plus the
        // ellipsis, so at most 40.
        return if (clean.length > NAME_MAX) clean.take(NAME_MAX - 1).trimEnd() + "\u2026" else clean
    }

    /**
     * Replace any entry on the same port with [launch] and keep only the
     * newest [MAX] entries.
     */
    fun add(list: List<Entry>, launch: Launch, now: Long): List<Entry> {
        // The filter leaves one entry per port, and the new entry goes last, so takeLast never
        // drops it.
        return (list.filter { it.launch.port != launch.port } + Entry(launch, now)).takeLast(MAX)
    }

    /**
     * busy holds the time of the last add or of a poll that saw connections.
     */
    data class Entry(val launch: Launch, val busy: Long)

    /** One forward's state: how many connections hold it and which device it reports. */
    data class Fwd(val conns: Int, val device: String)

    /**
     * Drop entries whose ports are gone, stamp the ones with a live client,
     * and shed the ones that have had no connection for [idle].
     *
     * A null [fwds] means the forwards are unknown, so no entry is dropped
     * for a missing port.
     */
    fun poll(
        list: List<Entry>,
        fwds: Map<Int, Fwd>?,
        now: Long,
        idle: Long = IDLE_MS,
    ): List<Entry> =
        list.mapNotNull { entry ->
            val info = fwds?.let { it[entry.launch.port] ?: return@mapNotNull null }
            // Refresh the device name when the forward reports one.
            val launch = if (info != null && info.device.isNotEmpty()) {
                // A device name from the forward is cleaned by text before it replaces the old
                // one.
                entry.launch.copy(device = text(info.device))
            } else {
                entry.launch
            }
            when {
                // A live connection resets the idle clock to now.
                info != null && info.conns > 0 -> Entry(launch, now)
                // With the default idle, an entry with busy 0 is dropped at now 600000. When fwds
                // is null, only this rule can drop it.
                now - entry.busy >= idle -> null
                else -> Entry(launch, entry.busy)
            }
        }
}
