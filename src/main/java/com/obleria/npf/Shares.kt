/*
 * Gives each submit call a new sequence number and records it under the call's name. The result
 * computed on io is handed to told on main only if that number is still the one recorded.
 */
package com.obleria.npf

import java.util.HashMap
import java.util.concurrent.Executor

/*
 * Runs each question on the io executor and answers on the main one; for
 * every name only the newest call gets its answer.
 */
class Shares(private val io: Executor, private val main: Executor) {
    private var made = 0
    private val latest = HashMap<String, Int>()

    /*
     * The highest of the kept id and the given ids.
     */
    companion object {
        // Example: kept 3 with ids [5, 2] gives 5, while an empty ids list gives the larger of
        // kept and 0.
        fun lastId(kept: Int, ids: Iterable<Int>): Int = maxOf(kept, ids.maxOrNull() ?: 0)
    }

    fun <T> submit(name: String, ask: () -> T, told: (T) -> Unit) {
        val id = ++made
        latest[name] = id
        io.execute {
            val out = ask()
            main.execute {
                // A later submit under the same name overwrites latest, so this earlier result is
                // dropped even after its work has finished.
                if (latest[name] == id) told(out)
            }
        }
    }
}
