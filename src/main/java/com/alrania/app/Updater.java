package com.alrania.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Güncelleme: küçük bir JSON beslemesi ({"versionCode", "versionName", "apk"}) yüklü sürümle
 * karşılaştırılır; yenisi onaylanırsa APK indirilip PackageInstaller ile kurulur.
 * Beslemenin adresi "alrania.updateFeed" sistem özelliğiyle değiştirilebilir.
 */
public final class Updater {
    static final String FEED = MainActivity.PAGES_URL + "update.json";
    private static final String PREFS = "alrania";
    private static final String ACTION_INSTALLED = "com.alrania.app.INSTALL_STATUS";
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean receiverOn;

    private Updater() {}

    public static String currentName(Context c) {
        PackageInfo p = info(c);
        return p == null || p.versionName == null ? "?" : p.versionName;
    }

    private static long currentCode(Context c) {
        PackageInfo p = info(c);
        if (p == null) return 0;
        // getLongVersionCode API 28'den beri var; öncesinde versionCode okunur.
        return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
    }

    private static PackageInfo info(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0); }
        catch (Exception e) { return null; }
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Günde en fazla bir kez, sessiz denetim. */
    public static void autoCheck(Activity a) {
        long now = System.currentTimeMillis();
        if (now - sp(a).getLong("updateCheckedAt", 0L) < DAY_MS) return;
        sp(a).edit().putLong("updateCheckedAt", now).apply();
        check(a, false);
    }

    /** Beslemeyi arka planda okur; yeni sürüm varsa sorar. manual ise "güncel"/hata da söylenir. */
    public static void check(final Activity a, final boolean manual) {
        final String feed = System.getProperty("alrania.updateFeed", FEED);
        new Thread(new Runnable() { @Override public void run() {
            JSONObject o = null;
            try { o = new JSONObject(new String(fetch(feed), "UTF-8")); } catch (Exception ignored) {}
            final JSONObject feedJson = o;
            MAIN.post(new Runnable() { @Override public void run() {
                if (a.isFinishing()) return;
                if (feedJson == null || feedJson.optString("apk").isEmpty()) {
                    if (manual) toast(a, "Güncelleme sunucusuna ulaşılamadı.");
                } else if (feedJson.optLong("versionCode") > currentCode(a)) {
                    offer(a, feedJson);
                } else if (manual) {
                    toast(a, "Uygulama güncel (sürüm " + currentName(a) + ").");
                }
            }});
        }}, "Updater").start();
    }

    private static void offer(final Activity a, final JSONObject feed) {
        new AlertDialog.Builder(a)
            .setTitle("Yeni sürüm: " + feed.optString("versionName"))
            .setMessage("Yayın TV'nin yeni sürümü var. İndirilip kurulsun mu?")
            .setPositiveButton("Güncelle", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { download(a, feed); }})
            .setNegativeButton("Sonra", null)
            .show();
    }

    private static void download(final Activity a, final JSONObject feed) {
        toast(a, "Güncelleme indiriliyor…");
        final Context app = a.getApplicationContext();
        new Thread(new Runnable() { @Override public void run() {
            boolean ok = false;
            try {
                byte[] apk = fetch(feed.getString("apk"));
                try (OutputStream out = new FileOutputStream(apkFile(app))) { out.write(apk); }
                sp(app).edit().putLong("updateApkCode", feed.optLong("versionCode")).apply();
                ok = true;
            } catch (Exception ignored) {}
            final boolean done = ok;
            MAIN.post(new Runnable() { @Override public void run() {
                if (done) install(a); else toast(a, "Güncelleme indirilemedi.");
            }});
        }}, "UpdaterDownload").start();
    }

    /** İndirilmiş ama kurulmamış bir güncelleme varsa kurmayı yeniden önerir. */
    public static void resume(final Activity a) {
        long code = sp(a).getLong("updateApkCode", 0L);
        if (code == 0L) return;
        if (code <= currentCode(a) || !apkFile(a).exists()) {
            apkFile(a).delete();
            sp(a).edit().remove("updateApkCode").apply();
            return;
        }
        new AlertDialog.Builder(a)
            .setTitle("Güncelleme hazır")
            .setMessage("İndirilen güncelleme henüz kurulmadı. Şimdi kurulsun mu?")
            .setPositiveButton("Kur", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { install(a); }})
            .setNegativeButton("Sonra", null)
            .show();
    }

    /** APK'yı platform kurucusuna verir; izin yoksa önce ayarları açar (resume sonra yeniden sorar). */
    private static void install(Activity a) {
        if (Build.VERSION.SDK_INT >= 26 && !a.getPackageManager().canRequestPackageInstalls()) {
            toast(a, "Bu kaynaktan uygulama kurma iznini açın, sonra geri dönün.");
            try {
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (Exception ignored) {}
            return;
        }
        Context app = a.getApplicationContext();
        try {
            PackageInstaller pi = app.getPackageManager().getPackageInstaller();
            int id = pi.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session s = pi.openSession(id);
            File f = apkFile(app);
            try (InputStream in = new FileInputStream(f);
                 OutputStream out = s.openWrite("update.apk", 0, f.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                s.fsync(out);
            }
            listen(app);
            Intent status = new Intent(ACTION_INSTALLED).setPackage(app.getPackageName());
            s.commit(PendingIntent.getBroadcast(app, id, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            s.close();
        } catch (Exception e) {
            toast(a, "Güncelleme kurulamadı: " + e.getMessage());
        }
    }

    /** Kurucunun sonucu: kullanıcı onayı gerekiyorsa onay ekranını açar. */
    private static synchronized void listen(Context app) {
        if (receiverOn) return;
        receiverOn = true;
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (st != PackageInstaller.STATUS_SUCCESS) {
                    Toast.makeText(c, "Güncelleme kurulamadı.", Toast.LENGTH_LONG).show();
                }
            }
        };
        IntentFilter f = new IntentFilter(ACTION_INSTALLED);
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(r, f);
    }

    private static File apkFile(Context c) {
        return new File(c.getCacheDir(), "update.apk");
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    private static void toast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }
}
