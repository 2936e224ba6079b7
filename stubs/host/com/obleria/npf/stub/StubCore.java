/*
 * Stand-in for the npfjni core (see ShadowNpf): a small working core on this machine. It reads its
 * peers from peers.json in the config folder and, when present, in the data folder (both are read
 * anew on each request; mappings given there are shown as they are); serves the console page and
 * the control plane (GET /v1/status and POST /v1/cmd, guarded by a bearer token) on the control
 * address; opens real local forwards for "node add <node> -L port:target --temp"; wakes peers; and
 * records shares.
 */
package com.obleria.npf.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubCore {
    private static HttpServer server;
    private static String conf, data, url, token;
    private static long network;
    private static final Map<String, JSONObject> shares = new LinkedHashMap<>();
    private static final Map<String, String> woken = new LinkedHashMap<>();
    private static final List<Forward> forwards = new ArrayList<>();

    private StubCore() {}

    /** A local forward: 127.0.0.1:port to target, for a node. */
    private static final class Forward {
        final String node, host; final int port, targetPort; final ServerSocket socket;
        volatile int conns;
        Forward(String node, int port, String host, int targetPort, ServerSocket socket) {
            this.node = node; this.port = port; this.host = host; this.targetPort = targetPort; this.socket = socket;
        }
    }

    public static synchronized String start(String confDir, String dataDir, String control, String version) {
        if (server != null) return "already running";
        int colon = control.lastIndexOf(':');
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(control.substring(0, colon)),
                Integer.parseInt(control.substring(colon + 1))), 16);
        } catch (IOException | RuntimeException e) {
            return "listen " + control + ": " + e.getMessage();
        }
        conf = confDir; data = dataDir; network = 0;
        new File(dataDir).mkdirs();
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        token = t.toString();
        s.createContext("/", StubCore::serve);
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        server = s;
        url = "http://" + control + "/";
        return null;
    }

    public static synchronized boolean running() { return server != null; }
    public static synchronized String consoleUrl() { return server == null ? null : url; }
    public static synchronized String token() { return server == null ? null : token; }
    public static synchronized void setNetwork(long handle) { network = handle; }
    /** The network handle this run of the core was told to use (0 until told). */
    public static synchronized long network() { return network; }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        for (Forward f : forwards) try { f.socket.close(); } catch (IOException ignored) {}
        forwards.clear();
        woken.clear();
        shares.clear();
    }

    /** A null path unshares; a file path must exist, a content URI is taken as it is. */
    public static synchronized String share(String name, String path, int folder, String title, String desc) throws JSONException {
        if (path == null) { shares.remove(name); return null; }
        if (!path.startsWith("content://") && !new File(path).isDirectory()) return "no such folder: " + path;
        shares.put(name, new JSONObject().put("name", name).put("path", path).put("folder", folder)
            .put("title", title).put("desc", desc));
        saveShares();
        return null;
    }

    public static synchronized String forget(String name) {
        shares.remove(name);
        saveShares();
        return null;
    }

    private static void saveShares() {
        if (data == null) return;
        try {
            Files.write(new File(data, "shares.json").toPath(),
                new JSONArray(new ArrayList<>(shares.values())).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    /** npf://route/more?x -> "route/more?x"; any other link is not ours. */
    public static String linkRoute(byte[] link) {
        String s = new String(link, StandardCharsets.UTF_8);
        if (!s.startsWith("npf://") || s.length() == 6 || s.chars().anyMatch(c -> c <= ' ')) return null;
        return s.substring(6);
    }

    /** Peers from the config, then the data folder's, by name. */
    private static Map<String, JSONObject> peers() {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (String dir : new String[] {conf, data}) {
            File f = new File(dir, "peers.json");
            if (!f.isFile()) continue;
            try {
                JSONArray a = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getJSONArray("peers");
                for (int i = 0; i < a.length(); i++) out.put(a.getJSONObject(i).getString("name"), a.getJSONObject(i));
            } catch (Exception ignored) {}
        }
        return out;
    }

    private static synchronized JSONObject status() throws JSONException {
        JSONArray peers = new JSONArray(), sessions = new JSONArray();
        for (JSONObject p : peers().values()) {
            String name = p.getString("name");
            JSONObject q = new JSONObject(p.toString());
            if (woken.containsKey(name)) q.put("status", "connected");
            JSONArray maps = q.optJSONArray("mappings");
            if (maps == null) maps = new JSONArray();
            for (Forward f : forwards) {
                if (!f.node.equals(name)) continue;
                maps.put(new JSONObject().put("kind", "local").put("listen_port", f.port)
                    .put("target_host", f.host).put("target_port", f.targetPort).put("conns", f.conns));
            }
            q.put("mappings", maps);
            peers.put(q);
            if ("connected".equals(q.optString("status")))
                sessions.put(new JSONObject().put("peer", name).put("state", "established").put("path", q.optString("path", "direct")));
        }
        return new JSONObject().put("peers", peers).put("sessions", sessions)
            .put("shares", new JSONArray(new ArrayList<>(shares.values()))).put("network", network);
    }

    /** Runs one command; {code, out}. */
    static synchronized JSONObject cmd(JSONArray argv) throws JSONException {
        List<String> a = new ArrayList<>();
        for (int i = 0; i < argv.length(); i++) a.add(argv.optString(i));
        if (a.size() >= 3 && a.get(0).equals("node")) {
            JSONObject peer = peers().get(a.get(2));
            if (peer == null) return answer(1, "unknown node: " + a.get(2));
            if (a.get(1).equals("wake") && a.size() == 3) {
                woken.put(a.get(2), "connected");
                return answer(0, "woke " + a.get(2));
            }
            if (a.get(1).equals("add") && a.size() == 6 && a.get(3).equals("-L") && a.get(5).equals("--temp"))
                return forward(peer, a.get(4));
        }
        return answer(2, "unknown command: " + String.join(" ", a));
    }

    private static JSONObject forward(JSONObject peer, String spec) throws JSONException {
        String[] p = spec.split(":", 2);
        int colon = p.length == 2 ? p[1].lastIndexOf(':') : -1;
        if (colon < 0) return answer(1, "bad forward: " + spec);
        String host = p[1].substring(0, colon);
        int port, target;
        try { port = Integer.parseInt(p[0]); target = Integer.parseInt(p[1].substring(colon + 1)); }
        catch (NumberFormatException e) { return answer(1, "bad forward: " + spec); }
        boolean exported = false;
        JSONArray res = peer.optJSONArray("resources");
        for (int i = 0; res != null && i < res.length(); i++)
            exported |= res.getJSONObject(i).optString("target").replace("localhost:", "127.0.0.1:").equals(p[1]);
        if (!exported) return answer(1, peer.getString("name") + " does not share " + p[1]);
        ServerSocket ss;
        try { ss = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1")); }
        catch (IOException e) { return answer(1, "port " + port + " in use"); }
        Forward f = new Forward(peer.getString("name"), port, host, target, ss);
        forwards.add(f);
        Thread t = new Thread(() -> accept(f), "forward-" + port);
        t.setDaemon(true);
        t.start();
        return answer(0, "forward 127.0.0.1:" + port + " -> " + p[1]);
    }

    private static void accept(Forward f) {
        while (!f.socket.isClosed()) {
            try {
                Socket in = f.socket.accept();
                Socket out = new Socket(f.host, f.targetPort);
                f.conns++;
                pipe(in, out, f);
                pipe(out, in, null);
            } catch (IOException e) {
                // the forward closed, or the target refused: the client's socket is dropped
            }
        }
    }

    private static void pipe(Socket from, Socket to, Forward counted) {
        Thread t = new Thread(() -> {
            try (InputStream i = from.getInputStream(); OutputStream o = to.getOutputStream()) {
                i.transferTo(o);
            } catch (IOException ignored) {
            } finally {
                try { from.close(); to.close(); } catch (IOException ignored) {}
                if (counted != null) counted.conns--;
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static JSONObject answer(int code, String out) throws JSONException { return new JSONObject().put("code", code).put("out", out); }

    private static void serve(HttpExchange x) throws IOException {
        try { answerTo(x); } catch (JSONException e) { throw new IOException(e); }
    }

    private static void answerTo(HttpExchange x) throws IOException, JSONException {
        String path = x.getRequestURI().getPath();
        int code = 200;
        String type = "application/json", body;
        boolean authorized = ("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"));
        try {
            if (path.equals("/v1/status") && x.getRequestMethod().equals("GET")) {
                body = authorized ? status().toString() : null;
            } else if (path.equals("/v1/cmd") && x.getRequestMethod().equals("POST")) {
                String in = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = authorized ? cmd(new JSONObject(in).getJSONArray("argv")).toString() : null;
            } else if (path.equals("/")) {
                type = "text/html; charset=utf-8";
                body = "<!doctype html><title>npf</title><h1>npf console</h1><pre id=s></pre>"
                    + "<script>window.npfApp={};addEventListener('npfapp',()=>s.textContent=JSON.stringify(npfApp))</script>";
            } else {
                code = 404; body = "{\"error\":\"not found\"}";
            }
            if (body == null) { code = 401; body = "{\"error\":\"token\"}"; }
        } catch (Exception e) {
            code = 400; body = new JSONObject().put("error", String.valueOf(e.getMessage())).toString();
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
