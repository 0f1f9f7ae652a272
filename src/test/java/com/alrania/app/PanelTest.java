/*
 * Tests the web panel and its API from outside, over real HTTP to 127.0.0.1. A MainActivity on a
 * television-qualified device starts the server. The test reads the port once, then calls the
 * routes the panel page uses. It checks their JSON replies, the Store state returned by
 * /api/state, and the intents the App starts. A raw-socket helper sends hand-written headers to
 * check which origins may reach the API, and stopServer frees the port after each test.
 */
package com.alrania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class PanelTest {
    /**
     * Set by each test once serverPort() is above 0; post and raw both connect to it.
     */
    private int port;

    @org.junit.After public void stopServer() throws Exception { TestUtil.stopServer(App.get()); }

    /**
     * A null form makes TestUtil.http send a GET, otherwise a form-encoded POST; the reply is
     * parsed as JSON.
     */
    private JSONObject post(String path, String form) throws Exception {
        return new JSONObject(TestUtil.http(port, path, form));
    }

    @Test public void panelDrivesEachGroupOfTheApi() throws Exception {
        App app = App.get();
        TestUtil.acceptTerms(app);
        Robolectric.buildActivity(MainActivity.class).setup();      // starts the server as on a TV
        assertTrue(TestUtil.waitFor(() -> app.serverPort() > 0));
        port = app.serverPort();

        String page = TestUtil.http(port, "/", null);
        // The served page must mention the pairing link and every route listed here.
        for (String s : new String[] {"alrania://pair?host=", "/api/state", "/api/open", "/api/playlist/", "/api/fav",
                "/api/control", "/api/cookie", "/api/logout", "/api/history/remove", "/terms.txt"})
            assertTrue(s, page.contains(s));
        assertTrue(TestUtil.http(port, "/terms.txt", null).contains("X Corp"));

        // fav=1 also makes the channel a favorite, which the remove call below takes back to an
        // empty list.
        JSONObject o = post("/api/open", "url=https%3A%2F%2Ftwitter.com%2Fkanal&fav=1");
        assertEquals("TV'de açılıyor 📺", o.getString("msg"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("https://x.com/kanal", i.getStringExtra(BrowserActivity.EXTRA_URL));
        assertEquals("Geçerli bir link bulunamadı.", post("/api/open", "url=").getString("msg"));

        assertEquals("2 yayın listeye eklendi.", post("/api/playlist/add",
                "urls=" + TvClient.form("x", "https://x.com/i/broadcasts/a1 https://x.com/i/broadcasts/b2").substring(2))
                .getString("msg"));
        // Moving index 1 up puts b2 first, as the state check below confirms.
        post("/api/playlist/move", "i=1&dir=up");
        post("/api/fav", "url=https%3A%2F%2Fx.com%2Fkanal&op=remove");
        // A cookie form with only auth_token is refused with ok false.
        assertFalse(post("/api/cookie", "auth_token=zz").getBoolean("ok"));

        JSONObject s = post("/api/state", null);
        assertEquals("https://x.com/i/broadcasts/b2", s.getJSONArray("playlist").getJSONObject(0).getString("url"));
        assertEquals(0, s.getJSONArray("favorites").length());
        assertEquals("https://x.com/kanal", s.getJSONArray("history").getJSONObject(0).getString("url"));

        // remote control reaches the open player screen
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
        // The stop action reaches the BrowserActivity built from the intent the App started, which
        // then finishes.
        assertTrue(post("/api/control", "action=stop").getBoolean("ok"));
        assertTrue(TestUtil.waitFor(b::isFinishing));
    }

    /**
     * Sends a hand-written GET so the test controls the Origin and Sec-Fetch-Site headers;
     * readAllBytes returns only when the server closes the connection.
     */
    private String raw(String headers) throws Exception {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
            s.getOutputStream().write(("GET /api/state HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n" + headers + "\r\n").getBytes("UTF-8"));
            return new String(s.getInputStream().readAllBytes(), "UTF-8");
        }
    }

    @Test public void onlyThePanelsOwnPagesReachTheApi() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestUtil.waitFor(() -> App.get().serverPort() > 0));
        port = App.get().serverPort();
        // The panel's own origin passes, and the hosted panel origin passes with its origin echoed
        // back. Any other origin, or a cross-site fetch, gets 403.
        assertTrue(raw("Origin: http://127.0.0.1:" + port + "\r\n").startsWith("HTTP/1.1 200"));
        String hosted = raw("Origin: https://tvpanel.example\r\n");
        assertTrue(hosted.startsWith("HTTP/1.1 200") && hosted.contains("Access-Control-Allow-Origin: https://tvpanel.example\r\n"));
        assertTrue(raw("Origin: http://other.example\r\n").startsWith("HTTP/1.1 403"));
        assertTrue(raw("Sec-Fetch-Site: cross-site\r\n").startsWith("HTTP/1.1 403"));
    }
}
