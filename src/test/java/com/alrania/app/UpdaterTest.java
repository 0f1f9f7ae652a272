/*
 * Serves a fake update feed from a JDK HttpServer on a free loopback port and points the app at it
 * with the alrania.updateFeed property. Paths ending in .apk get a small body; any other request
 * gets the json field, which each test sets before triggering a check. The tests follow the
 * dialogs by title through the offer, the unknown-sources settings step and one package installer
 * session. They also check the toasts for the up-to-date and unreachable cases.
 */
package com.alrania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class UpdaterTest {
    private HttpServer feed;
    /**
     * volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String json;

    @Before public void serveFeed() throws Exception {
        // Port 0 takes any free port; backlog 0 uses the system default.
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", x -> {
            byte[] body = (x.getRequestURI().getPath().endsWith(".apk") ? "APK" : json).getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        feed.start();
        // Set before MainActivity is built so its check uses this feed; cleared again in stop.
        System.setProperty("alrania.updateFeed", "http://127.0.0.1:" + feed.getAddress().getPort() + "/update.json");
        TestUtil.acceptTerms(App.get());
    }

    @After public void stop() {
        feed.stop(0);
        System.clearProperty("alrania.updateFeed");
    }

    /**
     * Waits for a dialog with this title, then asserts, so a timeout fails showing the title
     * actually present.
     */
    private static AlertDialog dialogTitled(String title) throws Exception {
        TestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(title, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // versionCode 2 is above the versionCode 1 that the second test shows is treated as
        // current.
        json = "{\"versionCode\":2,\"versionName\":\"1.1\",\"apk\":\"http://127.0.0.1:"
                + feed.getAddress().getPort() + "/app.apk\"}";
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();   // autoCheck
        dialogTitled("Yeni sürüm: 1.1").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestUtil.waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null));
        // Installs are not allowed yet, so accepting the offer sends the user to the
        // unknown-sources settings page.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(c.get()).getNextStartedActivity().getAction());

        // Once installs are allowed, resuming offers the downloaded update, and confirming opens
        // one installer session.
        shadowOf(c.get().getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();                                                                    // resume offers it again
        dialogTitled("Güncelleme hazır").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> true);
        assertEquals(1, c.get().getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test public void manualCheckSaysUpToDateOrUnreachable() throws Exception {
        // Same version as installed, so the APK link, which points to a port with no listener, is
        // never fetched.
        json = "{\"versionCode\":1,\"versionName\":\"1.0\",\"apk\":\"http://127.0.0.1:1/app.apk\"}";
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUtil.find(m.findViewById(android.R.id.content), "🔄").performClick();
        assertTrue(TestUtil.waitFor(() -> "Uygulama güncel (sürüm 1.0).".equals(ShadowToast.getTextOfLatestToast())));

        // A body that is not JSON leads to the unreachable toast.
        json = "yok";
        Updater.check(m, true);
        assertTrue(TestUtil.waitFor(() -> "Güncelleme sunucusuna ulaşılamadı.".equals(ShadowToast.getTextOfLatestToast())));
    }
}
