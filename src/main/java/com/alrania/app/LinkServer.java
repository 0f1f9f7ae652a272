/*
 * Runs a small HTTP server on its own thread. It binds the first free port from a fixed list on
 * all interfaces and hands each accepted connection to a four-thread pool. Each connection serves
 * exactly one request: handle reads the head (at most 16KB) and the body (at most 64KB), then
 * merges query and body parameters into one map. It then calls route, which serves bundled panel
 * assets or runs JSON API actions against App, Store and the WebView cookie store. API requests
 * that another site's page sends get a 403 before routing. Callers start the thread, and getPort
 * stays -1 until a bind succeeds.
 */
package com.alrania.app;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel ve API için basit HTTP sunucusu.
 * İstek başlığı 16KB, istek gövdesi 64KB ile sınırlanır; her bağlantı tek istekten sonra kapanır.
 */
public class LinkServer extends Thread {

    /**
     * Ports are tried in this order, and the first one that binds is kept for the life of the
     * thread.
     */
    public static final int[] PORTS = { 8765, 8766, 8767, 8780, 8790 };
    /** Sunucunun kendi paneli dışında API'yi kullanabilen tek site: barındırılan panel. */
    static final String PANEL_ORIGIN = MainActivity.PAGES_URL.replaceFirst("^(https?://[^/]+).*$", "$1");

    /**
     * Holds the application context, which handle and route use for assets, terms checks and Store
     * calls on pool threads.
     */
    private final Context ctx;
    /**
     * Becomes true only after a successful bind and false once the accept loop ends; volatile so
     * callers on other threads see the change.
     */
    private volatile boolean running;
    private volatile int port = -1;
    private ServerSocket ss;
    /**
     * At most four connections are processed at once; further accepted sockets wait in the pool's
     * queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);

    public LinkServer(Context ctx) {
        super("LinkServer");
        this.ctx = ctx.getApplicationContext();
        // As a daemon thread the server does not keep the process alive on its own.
        setDaemon(true);
    }

    public boolean isRunning() { return running; }
    public int getPort() { return port; }

    @Override
    public void run() {
        // Listedeki ilk boş porta, tüm arabirimlerde bağlanır.
        ServerSocket s = null;
        int boundPort = -1;
        for (int p : PORTS) {
            try {
                s = new ServerSocket();
                s.setReuseAddress(true);
                // A null address binds the wildcard address on port p, with a backlog of 16
                // pending connections.
                s.bind(new InetSocketAddress((InetAddress) null, p), 16);
                boundPort = p;
                break;
            } catch (Exception e) {
                // The socket that failed to bind is closed before the next port is tried, so
                // sockets do not pile up across attempts.
                try { if (s != null) s.close(); } catch (Exception ignored) {}
                s = null;
            }
        }
        // If all five ports fail, run returns with running false and port still -1.
        if (s == null) return;
        ss = s;
        port = boundPort;
        running = true;
        while (running) {
            try {
                final Socket c = ss.accept();
                pool.execute(new Runnable() { public void run() { handle(c); } });
            } catch (Exception e) {
                // An accept error on an open socket is skipped and the loop keeps accepting; only
                // a missing or closed socket ends it.
                if (ss == null || ss.isClosed()) break;
            }
        }
        running = false;
    }

    private void handle(Socket c) {
        try {
            // A 15-second read timeout makes a stalled client throw out of readHead or the body
            // loop, so the pool thread is freed and the socket closed.
            c.setSoTimeout(15000);
            InputStream in = c.getInputStream();
            String raw = readHead(in);
            // A null head means the stream ended before the blank line, so no response is written.
            if (raw == null) { c.close(); return; }
            String[] lines = raw.split("\r\n");
            // A request line such as "GET /api/state HTTP/1.1" gives method GET and target
            // /api/state; fewer than two parts closes without a reply.
            String[] first = lines[0].split(" ");
            if (first.length < 2) { c.close(); return; }
            String method = first[0].toUpperCase(Locale.US);
            String target = first[1];
            Map<String, String> headers = new HashMap<String, String>();
            for (int i = 1; i < lines.length; i++) {
                int idx = lines[i].indexOf(':');
                // Header names are lowercased so later lookups ignore case. A repeated header
                // keeps its last value, and lines with no colon or a leading colon are skipped.
                if (idx > 0) headers.put(lines[i].substring(0, idx).trim().toLowerCase(Locale.US),
                        lines[i].substring(idx + 1).trim());
            }
            String body = "";
            String clen = headers.get("content-length");
            if (clen != null) {
                // The declared length is capped, so Content-Length 100000 reads only 65536 bytes.
                // A non-numeric value throws, and the outer catch closes the socket without a
                // response.
                int len = Math.min(Integer.parseInt(clen.trim()), 65536); // sınır: 64KB
                byte[] buf = new byte[len];
                int total = 0;
                while (total < len) {
                    int n = in.read(buf, total, len - total);
                    // On early end of stream the partial body read so far is kept.
                    if (n < 0) break;
                    total += n;
                }
                body = new String(buf, 0, total, "UTF-8");
            }

            String path = target;
            String query = "";
            int q = target.indexOf('?');
            // For example "/api/open?url=abc" splits into path "/api/open" and query "url=abc".
            if (q >= 0) { path = target.substring(0, q); query = target.substring(q + 1); }
            // Başka sitelerin sayfalarından gelen API istekleri reddedilir.
            if ((path.startsWith("/api/") || path.equals("/open")) && foreign(headers)) {
                // The refusal happens before any parameters are parsed, so no action runs for a
                // request judged foreign.
                send(c.getOutputStream(), 403, "text/plain; charset=utf-8", "Yasak".getBytes("UTF-8"));
                return;
            }
            // Query parameters go in first, so a body key with the same name overwrites the query
            // value.
            Map<String, String> params = parseForm(query);
            String ctype = headers.get("content-type");
            if (body.length() > 0) {
                // Each top-level JSON key becomes a string parameter via optString. Malformed JSON
                // is ignored, which leaves only the query parameters.
                if (ctype != null && ctype.contains("json")) {
                    try {
                        JSONObject o = new JSONObject(body);
                        JSONArray names = o.names();
                        if (names != null) for (int i = 0; i < names.length(); i++)
                            params.put(names.getString(i), o.optString(names.getString(i)));
                    } catch (Exception ignored) {}
                } else {
                    params.putAll(parseForm(body));
                }
            }
            // route writes exactly one response; the finally block then closes the connection,
            // matching the Connection: close header.
            route(c.getOutputStream(), method, path, params);
        } catch (Exception ignored) {
        } finally {
            try { c.close(); } catch (Exception ignored) {}
        }
    }

    /** Tarayıcı isteği başka bir siteden mi? Origin yoksa Sec-Fetch-Site'a bakılır. */
    private static boolean foreign(Map<String, String> h) {
        String origin = h.get("origin");
        if (origin != null) return !origin.equals("http://" + h.get("host")) && !origin.equals(PANEL_ORIGIN);
        // Without Origin, Sec-Fetch-Site values same-origin and none pass, and so does a missing
        // header, as from clients that are not browsers.
        String site = h.get("sec-fetch-site");
        return site != null && !site.equals("same-origin") && !site.equals("none");
    }

    /** İstek satırı + başlıklar (boş satıra kadar); 16KB ile sınırlı. */
    private static String readHead(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // State counts progress through CR LF CR LF: 0 to 1 on CR, 1 to 2 on LF, 2 to 3 on CR, 3
        // to 4 on LF. A stray CR in state 1 or 3 restarts at 1, and any other byte resets to 0.
        int state = 0;
        while (bo.size() < 16384) {
            int b = in.read();
            // End of stream before the blank line returns null even if some bytes were already
            // read.
            if (b < 0) return null;
            bo.write(b);
            if (state == 0 || state == 2) state = (b == '\r') ? state + 1 : 0;
            else if (state == 1 || state == 3) state = (b == '\n') ? state + 1 : (b == '\r' ? 1 : 0);
            if (state == 4) return bo.toString("UTF-8");
        }
        // Reaching 16384 bytes without a blank line returns the truncated head, which is parsed as
        // is.
        return bo.toString("UTF-8");
    }

    /**
     * For example "a=1&b&c=x%20y" gives a=1, b="" and c="x y". A pair whose decoding throws on a
     * bad percent escape is skipped, and a repeated key keeps its last value.
     */
    private static Map<String, String> parseForm(String s) {
        Map<String, String> p = new HashMap<String, String>();
        if (s == null || s.isEmpty()) return p;
        for (String part : s.split("&")) {
            int idx = part.indexOf('=');
            try {
                if (idx < 0) { p.put(URLDecoder.decode(part, "UTF-8"), ""); }
                else p.put(URLDecoder.decode(part.substring(0, idx), "UTF-8"),
                        URLDecoder.decode(part.substring(idx + 1), "UTF-8"));
            } catch (Exception ignored) {}
        }
        return p;
    }

    private void route(OutputStream out, String method, String uri, Map<String, String> params) throws Exception {
        App app = App.get();
        // OPTIONS is answered with an empty 204 on any path; the CORS headers come from send.
        if ("OPTIONS".equals(method)) { send(out, 204, "text/plain", new byte[0]); return; }

        /* ---- Panel sayfaları ---- */
        if (uri.equals("/") || uri.equals("/index.html")) {
            send(out, 200, "text/html; charset=utf-8", Assets.read(ctx, "panel.html"));
            return;
        }
        if (uri.equals("/icon.png") || uri.equals("/apple-touch-icon.png")
                || uri.equals("/apple-touch-icon-precomposed.png")) {
            send(out, 200, "image/png", Assets.read(ctx, "icon.png"));
            return;
        }
        if (uri.equals("/terms.txt")) {
            send(out, 200, "text/plain; charset=utf-8", Assets.read(ctx, "terms.txt"));
            return;
        }

        /* ---- Yayını TV'de açan giriş yolları ---- */
        boolean opener = uri.equals("/api/open") || uri.equals("/open")
            || uri.equals("/api/playlist/play")
            || (uri.equals("/api/control") && !"stop".equals(params.get("action")));
        // Requests that would start playback are refused with ok false until the terms are
        // accepted. A control action of "stop" is not an opener, so playback can still be stopped.
        if (opener && !TermsActivity.accepted(ctx)) {
            json(out, new JSONObject().put("ok", false)
                .put("msg", "TV'de önce Yayın TV'yi açıp kullanım şartlarını kabul edin."));
            return;
        }

        /* ---- API ---- */
        if (uri.equals("/api/state")) {
            JSONObject o = new JSONObject();
            o.put("termsAccepted", TermsActivity.accepted(ctx));
            o.put("termsVersion", 1);
            o.put("version", Updater.currentName(ctx));
            o.put("foreground", app.isForeground());
            BrowserActivity b = app.getBrowser();
            o.put("playing", b != null);
            // With no browser activity, playing is false, current is -1 and currentUrl is empty.
            o.put("current", b == null ? -1 : b.playlistIndex());
            o.put("currentUrl", b == null || b.currentUrl() == null ? "" : b.currentUrl());
            JSONArray pl = new JSONArray();
            for (Store.Item it : Store.playlist(ctx))
                pl.put(new JSONObject().put("url", it.url).put("name", it.name).put("label", it.label()));
            o.put("playlist", pl);
            o.put("max", Store.MAX_PLAYLIST);
            o.put("favorites", toJson(Store.favorites(ctx)));
            o.put("history", toJson(Store.history(ctx)));
            json(out, o);
            return;
        }

        if (uri.equals("/api/open") || uri.equals("/open")) {
            // normalize returns null for a missing or blank url, which produces the error reply.
            String url = LinkUtil.normalize(params.get("url"));
            JSONObject o = new JSONObject();
            if (url == null) {
                o.put("ok", false).put("msg", "Geçerli bir link bulunamadı.");
            } else {
                if ("1".equals(params.get("fav")) || "true".equals(params.get("fav")))
                    Store.addFavorite(ctx, url);
                // The result of openOnTv only picks the message; ok is true either way.
                boolean opened = app.openOnTv(url);
                o.put("ok", true).put("url", url)
                        .put("msg", opened ? "TV'de açılıyor 📺"
                        : "Link gönderildi. TV'de Yayın TV açık değilse uygulamayı açın, yayın otomatik başlar.");
            }
            json(out, o);
            return;
        }

        /* ---- Çalma listesi (en fazla 9 yayın) ---- */
        if (uri.startsWith("/api/playlist/")) {
            // The operation is the remainder of the path, e.g. "/api/playlist/move" gives "move".
            String op = uri.substring("/api/playlist/".length());
            int idx;
            // A missing or non-numeric i becomes -1 and is passed to Store unchanged.
            try { idx = Integer.parseInt(params.get("i") == null ? "-1" : params.get("i").trim()); }
            catch (Exception e) { idx = -1; }
            JSONObject o = new JSONObject().put("ok", true);
            if (op.equals("add")) {
                List<String> found = new ArrayList<String>();
                String raw = params.get("urls") == null ? "" : params.get("urls");
                // Metinde link varsa yalnızca link ya da @tanıtıcı parçaları dikkate alınır.
                boolean urlsMode = raw.toLowerCase(Locale.US).contains("http") ||
                                   raw.toLowerCase(Locale.US).contains(".com/");
                for (String s : raw.split("[\\s,]+")) {
                    String k = s.toLowerCase(Locale.US);
                    if (urlsMode && !(k.contains("http") || k.contains(".com/") || k.startsWith("@"))) continue;
                    String u = LinkUtil.normalize(s);
                    if (u == null) continue;
                    // Only x.com links or m3u8 streams are collected, and a repeat within the same
                    // request is dropped.
                    if ((u.startsWith("https://x.com/") || LinkUtil.isM3u8(u)) && !found.contains(u))
                        found.add(u);
                }
                // The size before adding lets an added count of 0 be told apart as a full list
                // rather than all duplicates.
                int before = Store.playlist(ctx).size();
                int added = Store.addToPlaylist(ctx, found, params.get("name"));
                if (found.isEmpty()) {
                    o.put("ok", false).put("msg", "Geçerli link bulunamadı.");
                } else if (added == 0 && before >= Store.MAX_PLAYLIST) {
                    o.put("ok", false).put("msg", "Liste dolu (en fazla 9 yayın).");
                } else if (added == 0) {
                    o.put("ok", false).put("msg", "Bu linkler zaten listede.");
                } else {
                    o.put("msg", added + " yayın listeye eklendi."
                            + (added < found.size() ? " (Bazıları zaten listedeydi ya da liste doldu.)" : ""));
                }
            } else if (op.equals("remove")) {
                Store.removeFromPlaylist(ctx, idx);
            } else if (op.equals("move")) {
                Store.movePlaylist(ctx, idx, "up".equals(params.get("dir")) ? -1 : +1);
            } else if (op.equals("rename")) {
                Store.renamePlaylist(ctx, idx, params.get("name"));
            } else if (op.equals("clear")) {
                Store.clearPlaylist(ctx);
            } else if (op.equals("play")) {
                o.put("msg", app.playIndex(idx) ? "TV'de açılıyor 📺"
                        : "Gönderildi. TV'de Yayın TV'yi açın.");
            } else {
                o.put("ok", false).put("msg", "Bilinmeyen işlem");
            }
            // dataChanged runs for every playlist operation, including play and unknown ones.
            app.dataChanged();
            json(out, o);
            return;
        }

        if (uri.equals("/api/fav")) {
            String url = LinkUtil.normalize(params.get("url"));
            if (url != null) {
                // An op of "remove" deletes the favorite, and any other value or none adds it. An
                // invalid url changes nothing and replies ok false.
                if ("remove".equals(params.get("op"))) Store.removeFavorite(ctx, url);
                else Store.addFavorite(ctx, url);
            }
            app.dataChanged();
            json(out, new JSONObject().put("ok", url != null));
            return;
        }

        if (uri.equals("/api/history/remove")) {
            // The url is passed without normalizing, so it must match the stored string exactly.
            String url = params.get("url");
            if (url != null) Store.removeHistory(ctx, url);
            app.dataChanged();
            json(out, new JSONObject().put("ok", true));
            return;
        }

        if (uri.equals("/api/control")) {
            String a = params.get("action");
            if (a != null) app.control(a);
            json(out, new JSONObject().put("ok", a != null));
            return;
        }

        if (uri.equals("/api/cookie")) {
            String raw = params.get("auth_token") == null ? "" : params.get("auth_token").trim();
            JSONObject o = new JSONObject();
            // Only 20 to 80 hexadecimal characters are accepted, e.g. a 40-character hex token;
            // anything else leaves cookies untouched.
            if (!raw.matches("^[A-Fa-f0-9]{20,80}$")) {
                o.put("ok", false).put("msg", "auth_token biçimi geçersiz (onaltılık karakterler olmalı).");
            } else {
                // X oturum çerezi WebView çerez deposuna ana iş parçacığında yazılır.
                app.runOnMain(new Runnable() { @Override public void run() {
                    CookieManager cm = CookieManager.getInstance();
                    cm.setAcceptCookie(true);
                    // The Domain .x.com also covers subdomains, and Max-Age 31536000 seconds is
                    // 365 days.
                    cm.setCookie("https://x.com",
                        "auth_token=" + raw + "; Domain=.x.com; Path=/; Secure; HttpOnly; Max-Age=31536000");
                    cm.flush();
                } });
                // The reply is sent without waiting for the cookie write on the main thread to
                // finish.
                o.put("ok", true).put("msg", "Oturum TV'ye aktarıldı. TV'de X'i açınca giriş yapılmış olmalı.");
            }
            json(out, o);
            return;
        }

        if (uri.equals("/api/logout")) {
            app.runOnMain(new Runnable() { @Override public void run() {
                // This clears every cookie in the WebView store, not only those for x.com.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } });
            json(out, new JSONObject().put("ok", true).put("msg", "TV'deki X oturumu kapatıldı."));
            return;
        }

        // Paths not matched above get 404, while unknown playlist operations are answered earlier
        // with a JSON error.
        send(out, 404, "text/plain; charset=utf-8", "Bulunamadı".getBytes("UTF-8"));
    }

    private static JSONArray toJson(List<String> urls) {
        JSONArray a = new JSONArray();
        for (String u : urls) {
            JSONObject o = new JSONObject();
            // Each url yields one object whose label comes from LinkUtil.shortLabel.
            try { o.put("url", u).put("label", LinkUtil.shortLabel(u)); } catch (Exception ignored) {}
            a.put(o);
        }
        return a;
    }

    private static void json(OutputStream out, JSONObject o) throws Exception {
        // JSON replies always use status 200, even when ok is false.
        send(out, 200, "application/json; charset=utf-8", o.toString().getBytes("UTF-8"));
    }

    private static void send(OutputStream out, int status, String ctype, byte[] body) throws Exception {
        // Only 200, 204 and 404 have their own reason text; any other status, such as 403, is sent
        // as "Error".
        String line = "HTTP/1.1 " + status + " "
                + (status == 200 ? "OK" : status == 204 ? "No Content" : status == 404 ? "Not Found" : "Error") + "\r\n";
        // Content-Length is the byte length of the already-encoded body, not its character count.
        // The allowed origin is always PANEL_ORIGIN, so the hosted panel can read the responses.
        out.write((line + "Content-Type: " + ctype + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Access-Control-Allow-Origin: " + PANEL_ORIGIN + "\r\n"
                + "Access-Control-Allow-Headers: Content-Type\r\n"
                + "Connection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }
}
