/*
 * Mirrors Android's task stack by hand, since nothing here brings started activities to the front.
 * run polls every 200 ms: it idles the main looper and takes the next intent recorded on the App.
 * open then either hands that intent to a singleTop screen already on top or builds and pushes a
 * new controller. print first calls back, which pops finished screens and resumes the one below,
 * then prints the top screen's text, toast and dialog title only when they change. The loop ends
 * when the time is up or the stack is empty.
 */
package com.alrania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Başlatıcı (test değil): uygulamayı Robolectric içinde açar, başlatılan ekranları sırayla açar,
 * ekrandaki yazıları ve mesajları yazdırır; -Dstart.seconds boyunca (varsayılan 120) açık kalır.
 * mvn test -Dtest=Start#tv   ya da   mvn test -Dtest=Start#phone
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Controllers of the screens opened so far, newest first; top is normally its head.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private ActivityController<? extends Activity> top;
    /**
     * Last printed screen text, toast and dialog title, compared so that only changes are printed.
     */
    private String shown = "", toast, dialog;

    @Test @Config(qualifiers = "television") public void tv() throws Exception { run(); }

    @Test public void phone() throws Exception { run(); }

    private void run() throws Exception {
        // launch may return a controller that already finished in onCreate; the first print pops
        // it through back.
        stack.push(top = launch(Robolectric.buildActivity(MainActivity.class)));
        // On a TV the wait lets the panel address below be printed.
        if (App.isTv(App.get())) TestUtil.waitFor(() -> App.get().serverPort() > 0);
        if (App.get().serverPort() > 0) System.out.println("Panel: http://127.0.0.1:" + App.get().serverPort());
        // start.seconds is read as a system property, in seconds.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 120);
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(App.get()).getNextStartedActivity();
            // An intent with a component names one of this app's screens; one without a component
            // is only printed.
            if (next != null && next.getComponent() != null) open(next);
            else if (next != null) System.out.println("[dış uygulama] " + next);
            print();
            Thread.sleep(200);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent i) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        // Android gibi: singleTop ekran zaten öndeyse yeni ekran açılmaz, niyet onNewIntent'e gider.
        if (top.get().getClass() == type && !top.get().isFinishing() && App.get().getPackageManager()
                .getActivityInfo(i.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            top.newIntent(i);
            System.out.println("\n=== " + type.getSimpleName() + " (onNewIntent) " + (i.getAction() == null ? "" : i.getAction()));
            return;
        }
        // The covered screen is only paused; back resumes it when it comes to the front again.
        if (!top.get().isFinishing()) top.pause();
        stack.push(top = launch(Robolectric.buildActivity(type, i)));
        System.out.println("\n=== " + type.getSimpleName() + " " + (i.getAction() == null ? "" : i.getAction()));
        // Presses accept on the terms screen when that button is shown, so the flow can move past
        // the gate.
        if (type == TermsActivity.class) {
            TextView accept = TestUtil.find(top.get().findViewById(android.R.id.content), "Kabul ediyorum");
            if (accept != null) {
                print();
                System.out.println("[kullanıcı] Kabul ediyorum");
                accept.performClick();
            }
        }
    }

    /** Android gibi: onCreate içinde kapanan ekran öne gelmez. */
    private static ActivityController<? extends Activity> launch(ActivityController<? extends Activity> c) {
        c.create();
        // An activity finishing in onCreate stays only created; any other is taken through start,
        // postCreate, resume and visible, as setup() does.
        return c.get().isFinishing() ? c : c.start().postCreate(null).resume().visible();
    }

    /** Kapanan ekranlar kaldırılır, alttaki ekran yeniden öne gelir. */
    private void back() {
        // Loops because the uncovered screen may itself be finishing; such a screen is not resumed
        // and is popped on the next pass.
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (stack.isEmpty()) { System.out.println("\n=== uygulama kapandı"); return; }
            top = stack.peek();
            if (!top.get().isFinishing()) {
                top.resume();
                System.out.println("\n=== " + top.get().getClass().getSimpleName());
            }
        }
    }

    private void print() {
        back();
        if (stack.isEmpty()) return;
        // Reads the whole window's decor view, not only the content view.
        String now = String.join("\n", TestUtil.texts(top.get().getWindow().getDecorView()));
        if (!now.equals(shown)) System.out.println(shown = now);
        String t = ShadowToast.getTextOfLatestToast();
        // getTextOfLatestToast keeps returning the last toast, so the comparison stops repeats
        // from printing.
        if (t != null && !t.equals(toast)) System.out.println("[mesaj] " + (toast = t));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog remains the latest one, so only a showing dialog is reported.
        String title = d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getTitle());
        if (title != null && !title.equals(dialog)) System.out.println("[pencere] " + (dialog = title));
    }
}
