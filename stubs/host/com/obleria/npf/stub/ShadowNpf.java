/*
 * Stand-in for the native library "npfjni" (the in-process peer-network core, which no registry
 * serves): Robolectric, this app's host here, routes each of Npf's native calls to StubCore.
 */
package com.obleria.npf.stub;

import com.obleria.npf.Npf;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Npf.class)
public class ShadowNpf {
    @Implementation protected static String start(String conf, String data, String control, String version) { return StubCore.start(conf, data, control, version); }
    @Implementation protected static boolean running() { return StubCore.running(); }
    @Implementation protected static String consoleUrl() { return StubCore.consoleUrl(); }
    @Implementation protected static String token() { return StubCore.token(); }
    @Implementation protected static String share(String name, String path, int folder, String title, String desc) throws Exception { return StubCore.share(name, path, folder, title, desc); }
    @Implementation protected static String forget(String name) { return StubCore.forget(name); }
    @Implementation protected static String linkRoute(byte[] url) { return StubCore.linkRoute(url); }
    @Implementation protected static void setNetwork(long handle) { StubCore.setNetwork(handle); }
    @Implementation protected static void stop() { StubCore.stop(); }
}
