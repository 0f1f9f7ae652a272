/*
 * Receives shared text, takes a link from it with LinkUtil.normalize, and either passes the link
 * to BrowserActivity on a TV or shows a small panel of actions that post it to the TV. Each action
 * calls send with an API path and a form body. send disables the buttons, resolves the host and
 * posts on a worker thread, then returns to the UI thread through handler to finish on success or
 * show the error and re-enable the buttons. When the terms are not yet accepted, the terms screen
 * is started for a result, and onActivityResult closes this activity if they are still not
 * accepted.
 */
package com.alrania.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Phone-side share target for links.
 * Offers to open the link on the TV now, add it to the TV's playlist or save it
 * to the channels. On a TV device the link is handed to BrowserActivity instead.
 */
public class ShareActivity extends Activity {
    /**
     * Request code that marks the terms screen's result in onActivityResult.
     */
    private static final int REQ_TERMS = 1;
    /**
     * Set once in onCreate and non-null beyond the early return; the button listeners read it
     * later.
     */
    private String url;
    private final Handler handler = new Handler();
    private TextView status;
    private LinearLayout buttons;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent intent = getIntent();
        // A null intent passes null to normalize. A null result means the text held no link, so
        // the activity ends with a toast before any UI is built.
        url = LinkUtil.normalize(intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT));
        if (url == null) {
            Toast.makeText(this, "Paylaşılan içerikte link bulunamadı", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // On a TV, the link goes in the "url" extra of a WATCH-action intent, and this activity
        // finishes so it stays out of the back stack.
        if (App.isTv(this)) {
            // On a TV the link is watched right here.
            Intent open = new Intent(this, BrowserActivity.class);
            open.setAction(BrowserActivity.ACTION_WATCH);
            open.putExtra(BrowserActivity.EXTRA_URL, url);
            startActivity(open);
            finish();
            return;
        }

        // The terms have to be accepted before anything is sent to the TV.
        buildUi();
        // The panel is already built, so it stays underneath the terms screen while that screen is
        // shown.
        if (!TermsActivity.accepted(this)) {
            startActivityForResult(
                    new Intent(this, TermsActivity.class), REQ_TERMS);
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // The result code is ignored; the stored accepted flag alone decides whether to close.
        if (req == REQ_TERMS && !TermsActivity.accepted(this)) {
            // Declined: nothing can be sent to the TV.
            finish();
        }
    }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 22);
        root.setPadding(pad, pad, pad, Ui.dp(this, 16));
        root.setBackgroundColor(Ui.BG);
        // Minimum width 300dp, while setContentView below lays the root out at 340dp wide with
        // content height.
        root.setMinimumWidth(Ui.dp(this, 300));

        TextView title = Ui.text(this, "📺  TV'ye gönder", 20, Color.WHITE, true);
        root.addView(title);

        TextView link = Ui.text(this, LinkUtil.shortLabel(url), 15, Ui.ACCENT, false);
        link.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 4));
        root.addView(link);

        status = Ui.text(this, "", 14, Ui.MUTED, false);
        status.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 14));
        root.addView(status);

        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        addBtn("▶  Şimdi TV'de aç", new View.OnClickListener() {
            // The field names differ by endpoint: open and fav send "url", the playlist sends
            // "urls", and fav appends "&op=add" to the encoded body.
            public void onClick(View v) { send("/api/open", TvClient.form("url", url)); }});
        addBtn("＋  Yayın listesine ekle", new View.OnClickListener() {
            public void onClick(View v) { send("/api/playlist/add", TvClient.form("urls", url)); }});
        addBtn("⭐  Kanallarıma kaydet", new View.OnClickListener() {
            public void onClick(View v) { send("/api/fav", TvClient.form("url", url) + "&op=add"); }});
        addBtn("Vazgeç", new View.OnClickListener() {
            public void onClick(View v) { finish(); }});
        root.addView(buttons);

        setContentView(root, new ViewGroup.LayoutParams(Ui.dp(this, 340), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addBtn(String label, View.OnClickListener l) {
        TextView b = Ui.button(this, label);
        b.setGravity(Gravity.CENTER);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 8);
        buttons.addView(b, lp);
    }

    private void send(final String path, final String body) {
        // Disabling the container does not disable its children, so each button, Cancel included,
        // is switched off to prevent a second request while one is running.
        buttons.setEnabled(false);
        for (int i = 0; i < buttons.getChildCount(); i++)
            buttons.getChildAt(i).setEnabled(false);
        // The wording depends only on whether an address is already saved.
        status.setText(TvClient.saved(this) == null
                ? "TV ağda aranıyor… (ilk seferde birkaç saniye sürebilir)" : "Gönderiliyor…");
        new Thread(new Runnable() { public void run() {
            // Runs off the main thread. A null host gives a failure message without any request.
            String host = TvClient.resolve(ShareActivity.this);
            String result;
            boolean success;
            if (host == null) {
                success = false;
                result = "TV bulunamadı. TV'de Yayın TV açık mı, telefon aynı Wi‑Fi'da mı?";
            } else {
                try {
                    JSONObject res = TvClient.post(host, path, body);
                    // A missing "ok" counts as failure. For example, {"ok":true,"msg":""} becomes
                    // the default sent text, {"ok":false} without msg gives the rejection text,
                    // and any successful fav call uses the channels-saved text whatever msg says.
                    success = res.optBoolean("ok", false);
                    String m = res.optString("msg", success ? "Gönderildi ✓" : "TV isteği reddetti");
                    if (success && m.isEmpty()) m = "Gönderildi ✓";
                    if (success && path.equals("/api/fav")) m = "Kanallarına kaydedildi ⭐";
                    result = m;
                } catch (Exception e) {
                    success = false;
                    // Any exception from post becomes failure text that includes the exception
                    // message.
                    result = "TV'ye ulaşılamadı: " + e.getMessage();
                }
            }
            // Copied to finals so the posted runnable can capture them.
            final String msg = result;
            final boolean ok = success;
            handler.post(new Runnable() { public void run() {
                if (isFinishing()) return;
                Toast.makeText(ShareActivity.this, msg, Toast.LENGTH_LONG).show();
                // Success shows a toast and closes the activity. Failure also shows the message in
                // status and re-enables every button so the user can retry or cancel.
                if (ok) finish();
                else {
                    status.setText(msg);
                    for (int i = 0; i < buttons.getChildCount(); i++)
                        buttons.getChildAt(i).setEnabled(true);
                }
            }});
        }}).start();
    }
}
