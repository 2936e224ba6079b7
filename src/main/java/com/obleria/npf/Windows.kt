/*
 * Maps a link's status string and path to a display State, and filters raw peer-name maps. page
 * checks the flags first, then the path, and falls back to the status string only when the path is
 * empty or "none". desk and page both reuse session for the path lookup.
 */
package com.obleria.npf

/**
 * 连接状态：按连接状态串和当前使用的路径推出要显示的 [State]。
 */
object Windows {
    /** names() 最多保留的条目数。 */
    private const val MAX_NAMES = 4096
    /** 对端别名键允许的形状。 */
    private val KEY = Regex("[A-Za-z0-9:_-]{1,40}")

    /** 连接窗口状态。 */
    enum class State { DIRECT, RELAYED, CONNECTED, CONNECTING, IDLE, AWAY, RECONNECTING, FAILED, NONE }

    /** 一条连接的状态串和路径（路径可为空）。 */
    data class Link(val status: String, val path: String?)

    /** 按路径定状态：direct/p2p 为直连，空、null 或 none 为已连接，其余为中转。 */
    fun session(path: String?): State = when (path) {
        "direct" -> State.DIRECT
        "p2p" -> State.DIRECT
        /**
         * A null path, as from desk(null), reads as CONNECTED rather than NONE.
         */
        null -> State.CONNECTED
        "" -> State.CONNECTED
        "none" -> State.CONNECTED
        else -> State.RELAYED  // 其余路径都当作中转。
    }

    /** 页面状态：重连、失败优先；有路径时按路径定，否则按状态串定。 */
    fun page(failed: Boolean, reconnecting: Boolean, link: Link?): State = when {
        // reconnecting wins over failed when both are true.
        reconnecting -> State.RECONNECTING
        failed -> State.FAILED
        link == null -> State.NONE
        // Path "none" yields CONNECTING unless status is "on demand": Link("connected", "none")
        // gives CONNECTING, while Link("connected", "") gives CONNECTED.
        link.path.isNullOrEmpty() || link.path == "none" -> when {
            link.status == "on demand" -> State.IDLE
            link.status == "connecting" || link.path == "none" -> State.CONNECTING
            link.status == "connected" -> State.CONNECTED
            link.status.startsWith("retry") || link.status.startsWith("ended")
                    || link.status.startsWith("waiting") -> State.AWAY
            else -> State.NONE
        }
        else -> session(link.path)
    }

    /** 远控会话的状态，只看路径，解码走 [session]。 */
    fun desk(link: Link?): State = session(link?.path)

    /** 取 key 中第一个 `|` 之前的部分作为对端 id；没有 `|` 时为空串。 */
    fun peerOf(key: String): String =
        if ("|" in key) key.substringBefore("|") else ""

    /** 白名单：只留"键像对端 id + 值是可显字符串"的条目，最多 [MAX_NAMES] 条。 */
    fun names(raw: Map<String, Any?>): Map<String, String> {
        val out = HashMap<String, String>()
        for ((k, v) in raw) {
            // The cap counts only kept entries, so which ones survive it follows the iteration
            // order of raw.
            if (out.size >= MAX_NAMES) break
            // Non-string values and keys that are not 1 to 40 letters, digits, colons, underscores
            // or hyphens are skipped.
            if (v !is String || !KEY.matches(k)) continue
            val safe = Launches.text(v)
            // 存的是经 Launches.text 处理后的值，不是原值。
            if (safe.isNotEmpty()) out[k] = safe
        }
        return out
    }
}
