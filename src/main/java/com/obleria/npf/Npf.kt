/*
 * Declares the entry points of the npfjni native library as static functions, and loads the
 * library when the object is first used.
 */
package com.obleria.npf

// native bindings of the npfjni library
object Npf {
    /**
     * Because loading happens in the object initializer, the first call to any member loads the
     * library first.
     */
    init {
        System.loadLibrary("npfjni")
    }

    @JvmStatic external fun start(
        conf: String,
        data: String,
        control: String,
        version: String
    ): String?

    @JvmStatic external fun running(): Boolean

    @JvmStatic external fun consoleUrl(): String?

    @JvmStatic external fun token(): String?

    @JvmStatic external fun share(
        name: String,
        path: String?,
        folder: Int,
        title: String,
        desc: String
    ): String?

    @JvmStatic external fun forget(name: String): String?

    @JvmStatic external fun linkRoute(url: ByteArray): String?

    @JvmStatic external fun setNetwork(handle: Long)

    @JvmStatic external fun stop()
}
