package com.alrania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneSideTest {
    private App app;

    @org.junit.After public void stopServer() throws Exception { TestUtil.stopServer(App.get()); }

    @Before public void setUp() {
        app = App.get();
        TestUtil.acceptTerms(app);
    }

    /**
     * Starts the server without any TV activity and returns its port once it is bound.
     */
    private int startTv() throws Exception {
        app.ensureServer();                         // this machine plays the TV
        assertTrue(TestUtil.waitFor(() -> app.serverPort() > 0));
        return app.serverPort();
    }

    @Test public void phoneScreenPairsWithTvAndShowsItReachable() throws Exception {
        int port = startTv();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).create().get();
        // On a non-TV device MainActivity starts PhoneActivity.
        assertEquals(PhoneActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

        Intent pair = new Intent(Intent.ACTION_VIEW, Uri.parse("alrania://pair?host=127.0.0.1:" + port));
        PhoneActivity p = Robolectric.buildActivity(PhoneActivity.class, pair).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestUtil.waitFor(() -> TestUtil.find(p.findViewById(android.R.id.content), "Kayıtlı TV") != null
                && TestUtil.find(p.findViewById(android.R.id.content), "Kayıtlı TV").getText().toString().contains("✅ Bağlı")));
        // Saved exactly as host:port from the link.
        assertEquals("127.0.0.1:" + port, TvClient.saved(p));
    }

    @Test public void sharedLinkIsAddedToTheTvPlaylist() throws Exception {
        // With this host saved, ShareActivity posts to the in-process server, so the link lands in
        // the same Store read below.
        TvClient.save(app, "127.0.0.1:" + startTv());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Şuna bak https://twitter.com/i/broadcasts/1OdKr canlı");
        ShareActivity s = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        TestUtil.find(s.findViewById(android.R.id.content), "＋  Yayın listesine ekle").performClick();
        assertTrue(TestUtil.waitFor(s::isFinishing));
        assertEquals("1 yayın listeye eklendi.", ShadowToast.getTextOfLatestToast());
        assertEquals("https://x.com/i/broadcasts/1OdKr", Store.playlist(app).get(0).url);
    }

    @Test public void shareWithoutLinkIsRefusedAndUnreachableTvIsReported() throws Exception {
        // Text without a link: ShareActivity finishes during setup and shows a toast.
        ShareActivity s = Robolectric.buildActivity(ShareActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  ")).setup().get();
        assertTrue(s.isFinishing());
        assertEquals("Paylaşılan içerikte link bulunamadı", ShadowToast.getTextOfLatestToast());

        try {
            // Nothing listens on loopback port 1, so post throws and ping returns false within its
            // 500 limit.
            TvClient.post("127.0.0.1:1", "/api/open", TvClient.form("url", "https://x.com/a"));
            fail("unreachable TV must throw");
        } catch (Exception expected) { }
        assertFalse(TvClient.ping("127.0.0.1:1", 500));
    }

    @Test @Config(qualifiers = "television")
    public void shareOnTvOpensTheWatchScreen() {
        ShareActivity s = Robolectric.buildActivity(ShareActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "x.com/kanal")).setup().get();
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(BrowserActivity.ACTION_WATCH, i.getAction());
        assertEquals("https://x.com/kanal", i.getStringExtra(BrowserActivity.EXTRA_URL));
    }

    /**
     * cleanHost trims the input and strips a scheme, a path or the pair-link prefix. It adds port
     * 8765 when none is given. It returns null for empty text, a non-numeric port, a port above
     * 65535, or text that is no host.
     */
    @Test public void cleanHostRules() {
        assertEquals("192.168.1.4:8765", TvClient.cleanHost("  192.168.1.4 "));
        assertEquals("192.168.1.4:8766", TvClient.cleanHost("http://192.168.1.4:8766/panel"));
        assertEquals("10.0.0.2:8767", TvClient.cleanHost("alrania://pair?host=10.0.0.2:8767"));
        assertNull(TvClient.cleanHost(""));
        assertNull(TvClient.cleanHost("192.168.1.4:abc"));
        assertNull(TvClient.cleanHost("192.168.1.4:70000"));
        assertNull(TvClient.cleanHost("tv adresi?"));
    }
}
