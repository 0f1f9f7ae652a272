/*
 * Helpers shared by the Robolectric tests. They set the terms flag, read and search view texts,
 * wait on worker threads while keeping the main looper running, and talk to LinkServer over HTTP.
 * stopServer reaches the private fields App.server and LinkServer.ss through reflection, so
 * renaming those fields breaks it at run time, not at compile time.
 */
package com.alrania.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: the terms flag, visible texts, waiting on worker threads, HTTP to LinkServer. */
final class TestUtil {
    private TestUtil() {}

    /** Same flag that TermsActivity's accept button stores. */
    static void acceptTerms(Context c) {
        // commit() writes synchronously, so the flag is stored before the next activity is built.
        c.getSharedPreferences("alrania", Context.MODE_PRIVATE).edit().putBoolean("termsAccepted1", true).commit();
    }

    /** Closes the app's LinkServer socket so that the next test can bind the same port. */
    static void stopServer(App app) throws Exception {
        java.lang.reflect.Field f = App.class.getDeclaredField("server");
        f.setAccessible(true);
        Object server = f.get(app);
        if (server == null) return;
        f = LinkServer.class.getDeclaredField("ss");
        f.setAccessible(true);
        // The server thread may not have opened its socket yet. This polls up to 100 times at 20
        // ms, about 2 s, while the thread is alive.
        for (int i = 0; i < 100 && f.get(server) == null && ((LinkServer) server).isAlive(); i++) Thread.sleep(20);
        java.net.ServerSocket ss = (java.net.ServerSocket) f.get(server);
        // join then waits up to 2 s for the server thread to end.
        if (ss != null) ss.close();
        ((LinkServer) server).join(2000);
    }

    /**
     * Collects non-empty texts depth-first in child order; a view that is not VISIBLE hides its
     * whole subtree.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Returns the first TextView, depth-first, whose text starts with the prefix, or null if none
     * does. Buttons are TextViews, and unlike texts this also searches hidden views.
     */
    static TextView find(View v, String start) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), start);
                if (t != null) return t;
            }
        return null;
    }

    /** Runs the main looper until the condition holds or 15 s pass. */
    static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // The condition is checked after each idle, so an always-true condition returns after
            // exactly one idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    static String http(int port, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // A null form sends a GET; otherwise a form-encoded POST body is written.
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes("UTF-8")); }
        }
        // HttpURLConnection throws here for 4xx and 5xx replies, so a refused request fails the
        // calling test.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
