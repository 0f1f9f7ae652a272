/*
 * Drives MainActivity on a television-qualified Robolectric device and checks what its home screen
 * shows and starts. Each test builds the activity with setup() and finds views by their leading
 * text through TestUtil. It then clicks them and checks the intents recorded by the shadow
 * activity or application, the dialogs and toasts Robolectric keeps, and what Store holds
 * afterwards. setUp stores the terms flag before any activity is built, and stopServer closes the
 * LinkServer after each test so the next test can bind the same port.
 */
package com.alrania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class MainActivityTest {
    private App app;

    /**
     * Runs after failed tests too, so a server started by one test never keeps its port busy for
     * the next.
     */
    @org.junit.After public void stopServer() throws Exception { TestUtil.stopServer(App.get()); }

    @Before public void setUp() {
        app = App.get();
        // Must come before MainActivity is built: TermsGateTest shows that without this flag
        // MainActivity starts TermsActivity instead.
        TestUtil.acceptTerms(app);
    }

    /**
     * android.R.id.content holds only the activity's own layout, so searches from here skip the
     * window decor.
     */
    private View home(ActivityController<MainActivity> c) {
        return c.get().findViewById(android.R.id.content);
    }

    @Test public void tvHomeShowsActionsListsAndServerAddress() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The port reads 0 until the server thread has bound its socket; waitFor keeps the main
        // looper running between polls.
        assertTrue(TestUtil.waitFor(() -> app.serverPort() > 0));
        // A resume pass plus one second of queued main-looper work runs before the texts are read.
        c.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        List<String> texts = TestUtil.texts(home(c));
        String all = String.join("\n", texts);
        // Each label only has to appear somewhere in the joined text; a failed check reports the
        // missing label as its message.
        for (String s : Arrays.asList("Link yaz ve aç", "X'te gez", "Nasıl kullanılır?", "Kullanım şartları",
                "Güncellemeleri denetle  ·  sürüm 1.0", "Yayın listesi", "Kayıtlı kanallar", "Son açılanlar"))
            assertTrue(s, all.contains(s));
        String ip = Assets.lanIp();
        // Must equal one whole TextView: the no-network message when lanIp returns null, otherwise
        // ip + ":" + port.
        assertTrue(all, texts.contains(ip == null ? "Ağ bağlantısı bulunamadı" : ip + ":" + app.serverPort()));
        // With MainActivity resumed, the server's state reply must report foreground as true.
        assertTrue(new JSONObject(TestUtil.http(app.serverPort(), "/api/state", null)).getBoolean("foreground"));
    }

    @Test public void typedLinkOpensWatchAndBadLinkIsRefused() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TestUtil.find(home(c), "🔗").performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("https://twitter.com/someone/status/1234567890?s=20");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An always-true condition makes waitFor idle the main looper exactly once, so work posted
        // by the click runs before the checks.
        TestUtil.waitFor(() -> true);
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(BrowserActivity.ACTION_WATCH, i.getAction());
        assertEquals("https://x.com/someone/status/1234567890", i.getStringExtra(BrowserActivity.EXTRA_URL));
        // The opened link is also put first in history.
        assertEquals("https://x.com/someone/status/1234567890", Store.history(app).get(0));

        TestUtil.find(home(c), "🔗").performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("   ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> true);
        assertEquals("Geçerli bir link bulunamadı", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes what it returns, so null means nothing was started after
        // the first intent was taken.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test public void browsePlayerToggleAndHelp() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TestUtil.find(home(c), "🌐").performClick();
        assertEquals(BrowserActivity.ACTION_BROWSE, shadowOf(c.get()).getNextStartedActivity().getAction());

        TestUtil.find(home(c), "🎬").performClick();
        // After one click the stored player flag is false, and the button label changes to match.
        assertFalse(Store.cleanPlayer(app));
        assertNotNull(TestUtil.find(home(c), "🎬   Oynatıcı: X'in kendi"));

        TestUtil.find(home(c), "❔").performClick();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Kumanda:"));
    }

    @Test public void listsRebuildOnOutsideChangeAndRowMenusWork() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The Store writes and the dataChanged call come from a plain thread, as they would from
        // the server. join makes them finish first, and waitFor then idles the looper so the lists
        // can rebuild.
        Thread t = new Thread(() -> {
            Store.addToPlaylist(app, Arrays.asList("https://x.com/i/broadcasts/aaa", "https://x.com/i/broadcasts/bbb"), null);
            Store.addHistory(app, "https://x.com/kanal");
            app.dataChanged();                       // from a server-like thread
        });
        t.start();
        t.join();
        // Playlist rows read "N.  Canlı yayın · id"; bbb as row 2 shows that the order given to
        // addToPlaylist is kept.
        assertTrue(TestUtil.waitFor(() -> TestUtil.find(home(c), "2.  Canlı yayın · bbb") != null));

        // playlist row: long press → "Aşağı taşı"
        TestUtil.find(home(c), "1.  Canlı yayın · aaa").performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 2 of the playlist row menu is the move-down entry named above; afterwards bbb is
        // first.
        shadowOf(items).performItemClick(2);
        assertEquals("https://x.com/i/broadcasts/bbb", Store.playlist(app).get(0).url);

        // history row: long press → "Kanallara ekle"
        TestUtil.find(home(c), "▶  @kanal").performLongClick();
        // Item 1 of the history row menu adds the channel to favorites, which then appears with a
        // star prefix.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertTrue(Store.isFavorite(app, "https://x.com/kanal"));
        assertNotNull(TestUtil.find(home(c), "⭐  @kanal"));

        // playlist row click: starts watching that position in the foreground
        TestUtil.find(home(c), "2.  Canlı yayın · aaa").performClick();
        // Taken from the application shadow, since the start goes through App. Index 1 is aaa's
        // zero-based position.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("https://x.com/i/broadcasts/aaa", i.getStringExtra(BrowserActivity.EXTRA_URL));
        assertEquals(1, i.getIntExtra(BrowserActivity.EXTRA_INDEX, -1));
    }

    /**
     * No activity is built yet, so the App has no resumed screen to open links in.
     */
    @Test public void appRoutesToPendingWhenInBackground() {
        Store.addToPlaylist(app, Arrays.asList("https://x.com/i/broadcasts/ccc"), null);
        // Index 3 is outside a one-item playlist: false, and nothing is parked.
        assertFalse(app.playIndex(3));                      // outside the playlist
        assertNull(Store.takePending(app));
        // A valid index with no resumed activity is parked, and takePending returns it.
        assertFalse(app.playIndex(0));                      // no activity resumed: parked
        assertEquals("https://x.com/i/broadcasts/ccc", Store.takePending(app));
        // openOnTv parks its link the same way and starts nothing.
        assertFalse(app.openOnTv("https://x.com/i/broadcasts/ddd"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // MainActivity takes the parked link on resume and opens it
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // On resume MainActivity picks up the parked link and starts the watch screen for it.
        assertEquals("https://x.com/i/broadcasts/ddd",
                shadowOf(c.get()).getNextStartedActivity().getStringExtra(BrowserActivity.EXTRA_URL));
        // With MainActivity resumed, openOnTv returns true and records the link first in history.
        assertTrue(app.openOnTv("https://x.com/i/broadcasts/eee"));
        assertEquals("https://x.com/i/broadcasts/eee", Store.history(app).get(0));
    }
}
