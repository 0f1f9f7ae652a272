/*
 * Builds a scrollable phone screen where the user stores a TV address and checks whether it
 * answers. An address can come from a alrania-scheme link (read in onCreate and onNewIntent), from
 * a network search on a worker thread, or from a typing dialog, and each path saves it with
 * TvClient.save and then calls refresh. refresh shows the stored address at once, then checks it
 * on a worker thread and posts the outcome back through the shared handler, which search also
 * uses. onResume sends the user to TermsActivity until the terms are accepted, and only after that
 * refreshes and runs the update checks.
 */
package com.alrania.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Phone UI. Two jobs:
 * 1) Pairing link: a alrania: URI with a host=IP:PORT query parameter saves the TV
 *    once the user confirms it.
 * 2) TV discovery / manual pairing so the Share entry point knows where to send.
 */
public class PhoneActivity extends Activity {
    /**
     * Created during construction on the UI thread, so runnables posted here from refresh and
     * search run on the main thread, where tvStatus may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Assigned in buildUi; refresh and search write to it, so it must exist before any of them
     * runs.
     */
    private TextView tvStatus;
    /**
     * Blocks a second discovery while one is running; it is set in search and cleared in the
     * posted result runnable, both on the UI thread.
     */
    private boolean searching;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The content must be built before handlePair, because handlePair can call refresh, which
        // writes to tvStatus.
        setContentView(buildUi());
        handlePair(getIntent());
    }

    /**
     * Links that reach an activity that already exists arrive here, so a later pairing link is
     * handled without rebuilding the screen.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePair(intent);
    }

    private void handlePair(Intent intent) {
        // Intents without data, such as a launcher start, and URIs with any other scheme are
        // ignored.
        if (intent == null || intent.getData() == null) return;
        Uri uri = intent.getData();
        if (!"alrania".equals(uri.getScheme())) return;
        // The host query parameter goes through TvClient.cleanHost; a null result means the link
        // is not used, and no message is shown.
        final String hp = TvClient.cleanHost(uri.getQueryParameter("host"));
        if (hp != null) {
            // When the link names the address already stored, no dialog appears; the saved state
            // is only confirmed and the status refreshed.
            if (hp.equals(TvClient.saved(this))) {
                Toast.makeText(this, "TV kaydedildi: " + hp, Toast.LENGTH_LONG).show();
                refresh();
                return;
            }
            // A different address needs confirmation. It is saved only from the positive button,
            // and the negative button has a null listener, so it just closes the dialog.
            new AlertDialog.Builder(this)
                .setTitle("TV adresi")
                .setMessage("Bu TV kaydedilsin mi?\n\n" + hp)
                .setPositiveButton("Kaydet", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        TvClient.save(PhoneActivity.this, hp);
                        Toast.makeText(PhoneActivity.this, "TV kaydedildi: " + hp,
                                Toast.LENGTH_LONG).show();
                        refresh();
                    }})
                .setNegativeButton("Vazgeç", null)
                .show();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // The terms have to be accepted before the phone UI is usable.
        if (!TermsActivity.accepted(this)) {
            startActivity(new Intent(this, TermsActivity.class));
            // Returning here skips refresh and the updater. When the terms screen closes, onResume
            // runs again and checks again.
            return;
        }
        refresh();
        Updater.resume(this);
        Updater.autoCheck(this);
    }

    // ---------------------------------------------------------------- UI

    private View buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        col.setPadding(pad, Ui.dp(this, 28), pad, pad);
        scroll.addView(col);

        col.addView(Ui.text(this, "📺 Yayın TV", 28, Color.WHITE, true));
        TextView sub = Ui.text(this, "Telefon modu · X yayınlarını TV'ye gönder", 14,
                Ui.MUTED, false);
        sub.setPadding(0, 0, 0, Ui.dp(this, 18));
        col.addView(sub);

        tvStatus = Ui.text(this, "", 16, Color.WHITE, false);
        tvStatus.setBackground(Ui.round(this, Ui.CARD, 14));
        tvStatus.setPadding(pad, pad, pad, pad);
        // lp(12) gives full width, content height and a 12dp bottom margin.
        col.addView(tvStatus, lp(12));

        add(col, "🔍  TV'yi ağda bul", new View.OnClickListener() {
            public void onClick(View v) { search(); }
        });
        add(col, "⌨️  TV adresini elle gir", new View.OnClickListener() {
            public void onClick(View v) { manual(); }
        });
        add(col, "🌐  Kumanda panelini aç", new View.OnClickListener() {
            public void onClick(View v) {
                String hp = TvClient.saved(PhoneActivity.this);
                if (hp == null) {
                    Toast.makeText(PhoneActivity.this, "Önce TV'yi bul", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://" + hp + "/")));
                } catch (Exception e) {
                    Toast.makeText(PhoneActivity.this, "Bağlantıyı açacak tarayıcı bulunamadı", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView help = Ui.text(this,
                "Nasıl kullanılır?\n\n" +
                "1) X uygulamasında yayını aç.\n" +
                "2) Paylaş simgesine dokun → \"TV'de aç\" (Yayın TV) seç.\n   Listede görmüyorsan \"Diğer\"/\"Daha fazla\" altına bak.\n" +
                "3) \"Şimdi TV'de aç\" ya da \"Yayın listesine ekle\" seç.\n\n" +
                "TV'de Yayın TV açık olmalı ve telefon TV ile aynı Wi‑Fi'da olmalı.",
                15, 0xFFD6DCE1, false);
        help.setPadding(Ui.dp(this, 4), Ui.dp(this, 18), Ui.dp(this, 4), Ui.dp(this, 18));
        help.setLineSpacing(0, 1.15f);
        col.addView(help);

        add(col, "🔄  Güncellemeleri denetle", new View.OnClickListener() {
            public void onClick(View v) { Updater.check(PhoneActivity.this, true); }
        });
        add(col, "📄  Kullanım şartları", new View.OnClickListener() {
            public void onClick(View v) { TermsActivity.review(PhoneActivity.this); }
        });

        TextView legal = Ui.text(this,
                "Sürüm " + Updater.currentName(this)
                + " · X Corp. ile bağlantılı değildir.", 12, Ui.MUTED, false);
        legal.setPadding(Ui.dp(this, 4), Ui.dp(this, 10), 0, 0);
        col.addView(legal);
        return scroll;
    }

    // ---------------------------------------------------------------- helpers

    private LinearLayout.LayoutParams lp(int bottomDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = Ui.dp(this, bottomDp);
        return p;
    }

    /**
     * Every action button is stacked full width with a 10dp gap below it.
     */
    private void add(LinearLayout col, String label, View.OnClickListener l) {
        TextView b = Ui.button(this, label);
        b.setOnClickListener(l);
        col.addView(b, lp(10));
    }

    /**
     * Works in two stages: first the address with a "checking" line, then the reachability result,
     * which replaces that text. With no stored address it shows guidance and starts no thread.
     */
    private void refresh() {
        final String hp = TvClient.saved(this);
        if (hp == null) {
            tvStatus.setText("TV kayıtlı değil.\n\"TV'yi ağda bul\"a dokun. Bulamazsa TV ekranındaki adresi elle gir.");
            return;
        }
        tvStatus.setText("Kayıtlı TV: " + hp + "\nBağlantı denetleniyor…");
        // Each call starts its own thread. If refresh runs twice in quick succession, whichever
        // post arrives last decides the text.
        new Thread(new Runnable() { public void run() {
            final boolean ok = TvClient.ping(hp, 2000);
            handler.post(new Runnable() { public void run() {
                // Skips the update when the activity is closing, because the screen is going away.
                if (isFinishing()) return;
                tvStatus.setText("Kayıtlı TV: " + hp + "\n" +
                        (ok ? "✅ Bağlı — paylaş menüsünden gönderebilirsin."
                            : "⚠️ Şu an ulaşılamıyor. TV'de Yayın TV açık mı, aynı Wi‑Fi'da mısın?"));
            }});
        }}).start();
    }

    private void search() {
        if (searching) return;
        searching = true;
        tvStatus.setText("🔍 TV ağda aranıyor… (birkaç saniye)");
        new Thread(new Runnable() { public void run() {
            // discover runs on the worker thread, and a found address is saved there before the
            // post, so it is kept even if the activity closes first.
            final String hp = TvClient.discover();
            if (hp != null) TvClient.save(PhoneActivity.this, hp);
            handler.post(new Runnable() { public void run() {
                // Cleared before the isFinishing check so the flag can never stay set.
                searching = false;
                if (isFinishing()) return;
                if (hp == null) {
                    tvStatus.setText("TV bulunamadı.\nTV'de Yayın TV'yi aç, telefonun aynı Wi‑Fi'da " +
                            "olduğundan emin ol, ya da TV ekranının sağındaki adresi elle gir.");
                } else {
                    // On success, refresh shows the new address and checks whether it answers.
                    refresh();
                }
            }});
        }}).start();
    }

    /**
     * Opens a dialog prefilled with the stored address, using a URI-style keyboard. An input that
     * cleanHost rejects only raises a toast, and the dialog has already closed, so the user must
     * open it again.
     */
    private void manual() {
        final EditText et = new EditText(this);
        et.setHint("ör. 192.168.1.4:8765");
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_VARIATION_URI);
        String cur = TvClient.saved(this);
        if (cur != null) et.setText(cur);
        new AlertDialog.Builder(this)
            .setTitle("TV adresi")
            .setMessage("TV'de Yayın TV ana ekranının sağında yazan adres.")
            .setView(et)
            .setPositiveButton("Kaydet", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    String hp = TvClient.cleanHost(et.getText().toString());
                    if (hp == null) {
                        Toast.makeText(PhoneActivity.this, "Adres anlaşılamadı", Toast.LENGTH_SHORT).show();
                    } else {
                        TvClient.save(PhoneActivity.this, hp);
                        refresh();
                    }
                }})
            .setNegativeButton("Vazgeç", null)
            .show();
    }
}
