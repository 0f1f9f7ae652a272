/*
 * The Application: one LinkServer for the whole app, the data listener that MainActivity's lists
 * hang on, foreground tracking through activity lifecycle callbacks, and the registered
 * BrowserActivity that the web panel's open, play and control requests reach.
 */
package com.alrania.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/** Uygulama nesnesi: sunucu, veri dinleyicisi, ön plan durumu ve açık oynatıcı ekranı. */
public class App extends Application {
    private static App instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private LinkServer server;
    private volatile Runnable dataListener;
    private volatile BrowserActivity browser;
    private volatile int resumed;

    public static App get() { return instance; }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) { resumed++; }
            @Override public void onActivityPaused(Activity a) { resumed--; }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /** Televizyon mu (arayüz kipi televizyon ya da leanback özelliği)? */
    public static boolean isTv(Context c) {
        int type = c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return type == Configuration.UI_MODE_TYPE_TELEVISION
                || c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** Sunucuyu bir kez başlatır; durduysa yeniden. */
    public synchronized void ensureServer() {
        if (server != null && server.isAlive()) return;
        server = new LinkServer(this);
        server.start();
    }

    public int serverPort() {
        LinkServer s = server;
        return s == null ? -1 : s.getPort();
    }

    public void setDataListener(Runnable r) { dataListener = r; }

    /** Liste verisi değişti: dinleyici ana iş parçacığında çalışır. */
    public void dataChanged() {
        runOnMain(new Runnable() { @Override public void run() {
            Runnable r = dataListener;
            if (r != null) r.run();
        } });
    }

    public boolean isForeground() { return resumed > 0; }

    public BrowserActivity getBrowser() { return browser; }
    public void setBrowser(BrowserActivity b) { browser = b; }

    /** Ön plandaysa linki TV'de açar; değilse bekleyen olarak saklar (MainActivity açınca açar). */
    public boolean openOnTv(String url) {
        if (!isForeground()) {
            Store.setPending(this, url);
            return false;
        }
        Store.addHistory(this, url);
        startActivity(watchIntent(url, -1));
        return true;
    }

    /** Listedeki yayını oynatır; açık oynatıcı varsa orada değiştirir. */
    public boolean playIndex(final int idx) {
        List<Store.Item> list = Store.playlist(this);
        if (idx < 0 || idx >= list.size()) return false;
        final BrowserActivity b = browser;
        if (b != null) {
            runOnMain(new Runnable() { @Override public void run() { b.switchTo(idx); } });
            return true;
        }
        String url = list.get(idx).url;
        if (!isForeground()) {
            Store.setPending(this, url);
            return false;
        }
        Store.addHistory(this, url);
        startActivity(watchIntent(url, idx));
        return true;
    }

    /** Panelden gelen kumanda: stop, next, prev; gerisi BrowserActivity.remoteCommand'a. */
    public void control(final String action) {
        runOnMain(new Runnable() { @Override public void run() {
            BrowserActivity b = browser;
            if (b == null) return;
            if ("stop".equals(action)) b.finish();
            else if ("next".equals(action)) b.switchRelative(1);
            else if ("prev".equals(action)) b.switchRelative(-1);
            else b.remoteCommand(action);
        } });
    }

    public void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    private Intent watchIntent(String url, int idx) {
        return new Intent(this, BrowserActivity.class)
                .setAction(BrowserActivity.ACTION_WATCH)
                .putExtra(BrowserActivity.EXTRA_URL, url)
                .putExtra(BrowserActivity.EXTRA_INDEX, idx)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
