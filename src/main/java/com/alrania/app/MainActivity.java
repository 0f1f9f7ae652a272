/*
 * Builds the TV home screen in code. A scrollable left column holds action buttons and three
 * rebuilt lists: playlist, saved channels and recent links. A right panel shows a QR code and a
 * LAN address for managing the TV from another device. On resume the screen registers a data
 * listener so outside changes rebuild the lists, sends the user to the terms screen until they are
 * accepted, and then opens any link that openLink queued earlier. The QR normally encodes the
 * app's local server address; it switches to the hosted panel, with that address appended, once a
 * background probe in checkPages finds the panel reachable. That probe result lives in static
 * fields shared by every instance and is posted back to the main thread.
 */
package com.alrania.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.nayuki.qrcodegen.QrCode;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home screen for Android TV: QR pairing panel + manual link + playlist/favorites/history. */
public class MainActivity extends Activity {

    /** Hosted web panel URL; the QR points here while its ok.txt answers. */
    static final String PAGES_URL = "https://tvpanel.example/XTVUP/";
    /**
     * Three states: null until a probe finishes, then the last result. Volatile because the probe
     * thread writes it and the main thread reads it; static so it outlives activity recreation.
     */
    private static volatile Boolean pagesOk;          // null = unknown, true/false = last probe
    /**
     * Start time of the last probe in epoch milliseconds. It begins at zero, so the first
     * checkPages call always passes the throttle.
     */
    private static volatile long pagesCheckedAt;

    /**
     * Created with the activity on the main thread, so posted runnables run where views may be
     * touched. It carries both the probe result and the delayed QR refresh.
     */
    private final Handler handler = new Handler();
    /**
     * Registered as the data listener only between onResume and onPause. The isFinishing check
     * stops a rebuild on a screen that is closing.
     */
    private final Runnable dataChanged = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) refreshLists();
        }
    };

    private LinearLayout listBox;
    private ImageView qrView;
    private TextView urlView;
    private TextView firstButton;
    private TextView playerToggle;

    /**
     * The URL most recently encoded into the QR. refreshQr compares against it to skip re-encoding
     * an identical code; it stays null until the first draw.
     */
    private String lastPanelUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones get their own activity. Because finish is called inside onCreate, the lifecycle
        // skips onResume, so the view fields left null here are never used.
        if (!App.isTv(this)) {
            startActivity(new Intent(this, PhoneActivity.class));
            finish();
            return;
        }

        // Started before the UI is built so a port may already be known for the first refreshQr.
        // onResume calls it again.
        App.get().ensureServer();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(buildUi());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the listener stops data changes made while another screen is in front from
        // rebuilding these lists. onResume registers it again and refreshes anyway.
        App.get().setDataListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.get().setDataListener(dataChanged);
        App.get().ensureServer();

        // The early return skips lists, QR and any pending link. All of them run on the next
        // resume, once the terms screen closes.
        if (!TermsActivity.accepted(this)) {
            startActivity(new Intent(this, TermsActivity.class));
            return;
        }

        refreshLists();
        refreshQr();

        // A link stored by openLink while the terms were unaccepted; taking it here opens it once.
        String pending = Store.takePending(this);
        if (pending != null) openLink(pending);

        // Resume any update in progress; check for new releases only when no link is pending.
        Updater.resume(this);
        if (pending == null) Updater.autoCheck(this);

        // Refresh the QR again shortly after resuming.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Picks up an IP or port that was not yet available at resume. It costs little,
                // because refreshQr returns early when the URL has not changed.
                refreshQr();
            }
        }, 800);
    }

    private View buildUi() {
        // Sizes go through Ui.dp, so padding scales with screen density.
        int pad = Ui.dp(this, 40);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(pad, Ui.dp(this, 28), pad, Ui.dp(this, 20));

        // Left: actions + channel lists (scrollable)
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        final LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        // Extra padding leaves room for the focus highlights around the buttons.
        left.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 24), Ui.dp(this, 8));
        scroll.addView(left);
        // Disable clipping in the chain so highlights are not cut off at the edges.
        scroll.setClipToPadding(false);
        left.setClipChildren(false);

        left.addView(Ui.text(this, "Yayın TV", 34, 0xFFFFFFFF, true));
        left.addView(Ui.text(this, "X (Twitter) canlı yayınlarını büyük ekranda izle",
                15, Ui.MUTED, false));
        TextView disclaimer = Ui.text(this, "X Corp. ile bağlantılı değildir. İzlenen içerik ve kullanım sorumluluğu kullanıcıya aittir.", 12, Ui.MUTED, false);
        disclaimer.setAlpha(0.8f);
        disclaimer.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 18));
        left.addView(disclaimer);

        // Kept so it can take the initial focus once the layout is attached.
        firstButton = addButton(left, "🔗   Link yaz ve aç", new View.OnClickListener() {
            @Override public void onClick(View v) { askForLink(); }
        });
        addButton(left, "🌐   X'te gez  ·  giriş yap", new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, BrowserActivity.class);
                i.setAction(BrowserActivity.ACTION_BROWSE);
                startActivity(i);
            }
        });
        // Created with an empty label. updatePlayerToggle fills it in right after creation and
        // again after every click, always from the stored setting.
        playerToggle = addButton(left, "", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Flips the stored flag; the label is then read back from the store, not from
                // local state.
                Store.setCleanPlayer(MainActivity.this, !Store.cleanPlayer(MainActivity.this));
                updatePlayerToggle();
            }
        });
        updatePlayerToggle();
        addButton(left, "❔   Nasıl kullanılır?", new View.OnClickListener() {
            @Override public void onClick(View v) { showHelp(); }
        });
        addButton(left, "📄   Kullanım şartları ve sorumluluk reddi",
                new View.OnClickListener() {
            @Override public void onClick(View v) { TermsActivity.review(MainActivity.this); }
        });
        // The version text is read once, when the UI is built.
        addButton(left, "🔄   Güncellemeleri denetle  ·  sürüm " + Updater.currentName(this),
                new View.OnClickListener() {
            @Override public void onClick(View v) { Updater.check(MainActivity.this, true); }
        });

        // The container that refreshLists empties and refills. Its direct children are the
        // headers, hints and rows, and focus restore works on their indexes.
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        // Let focus highlights of the list rows draw outside the list's bounds.
        listBox.setClipChildren(false);
        left.addView(listBox);

        // With width 0, the weights split the row: the left column gets 1.35/2.35, about 57%, and
        // the QR panel the rest.
        root.addView(scroll, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1.35f));

        // Right: QR panel
        LinearLayout qrPanel = new LinearLayout(this);
        qrPanel.setOrientation(LinearLayout.VERTICAL);
        qrPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        qrPanel.setBackground(Ui.round(this, Ui.CARD, 20));
        int cpad = Ui.dp(this, 22);
        qrPanel.setPadding(cpad, cpad, cpad, cpad);

        TextView heading = Ui.text(this, "📱💻  Telefondan / PC'den yönet", 20, 0xFFFFFFFF, true);
        heading.setGravity(Gravity.CENTER);
        qrPanel.addView(heading);

        TextView hint = Ui.text(this,
                "Telefon kamerasıyla QR'ı okut ya da tarayıcıya aşağıdaki adresi yaz.\n"
                        + "Cihazlar TV ile aynı ev ağında olmalı.",
                13, Ui.MUTED, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 12));
        qrPanel.addView(hint);

        qrView = new ImageView(this);
        // CENTER draws the bitmap unscaled, so each QR module keeps the integer pixel size chosen
        // in qrDrawable.
        qrView.setScaleType(ImageView.ScaleType.CENTER);
        LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qlp.gravity = Gravity.CENTER_HORIZONTAL;
        qrPanel.addView(qrView, qlp);

        // Filled in by refreshQr with either a status message or the ip:port text.
        urlView = Ui.text(this, "", 19, Ui.ACCENT, true);
        urlView.setGravity(Gravity.CENTER);
        urlView.setPadding(0, Ui.dp(this, 12), 0, 0);
        qrPanel.addView(urlView);

        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        plp.gravity = Gravity.CENTER_VERTICAL;
        root.addView(qrPanel, plp);

        // Posted so focus is requested after the view hierarchy is attached.
        firstButton.post(new Runnable() {
            @Override public void run() { firstButton.requestFocus(); }
        });
        return root;
    }

    /**
     * Adds a full-width button with a 10dp gap below it and returns it, so callers can keep a
     * reference to relabel or focus it later.
     */
    private TextView addButton(LinearLayout parent, String label, View.OnClickListener click) {
        TextView b = Ui.button(this, label);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 10);
        parent.addView(b, lp);
        return b;
    }

    private void updatePlayerToggle() {
        playerToggle.setText(Store.cleanPlayer(this)
                ? "🎬   Oynatıcı: Sade tam ekran (önerilen)"
                : "🎬   Oynatıcı: X'in kendi oynatıcısı");
    }

    private void refreshLists() {
        // Remember which list row had focus so it can be restored after rebuilding.
        final View existingFocus = getCurrentFocus();
        // The focused row's index among all listBox children, headers and hints included. It is -1
        // when focus is outside the list, for example on an action button.
        final int focusIdx = (existingFocus != null && existingFocus.getParent() == listBox)
                ? listBox.indexOfChild(existingFocus) : -1;
        // Every call rebuilds the whole list from the store, so rows always reflect current data.
        listBox.removeAllViews();
        List<String> favs = Store.favorites(this);
        List<String> history = Store.history(this);

        final List<Store.Item> playlist = Store.playlist(this);
        // The count is shown only when the playlist is non-empty, for example "(3)".
        addHeader("📋  Yayın listesi" + (playlist.isEmpty() ? "" : "  (" + playlist.size() + ")"));
        if (playlist.isEmpty()) {
            addHint("PC'den veya telefondan sağdaki adrese girip 4-5 yayın linkini birden ekle.\n"
                    + "İzlerken ▲ ▼ ile yayınlar arasında geçersin.");
        }
        for (int i = 0; i < playlist.size(); i++) {
            // A final copy of the loop index for the listeners. It is a position in the playlist
            // as it stood when the rows were built.
            final int idx = i;
            TextView b = Ui.button(this, (i + 1) + ".  " + playlist.get(i).label());
            b.setTextSize(16);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { App.get().playIndex(idx); }
            });
            b.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    playlistMenu(idx);
                    return true;
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Ui.dp(this, 8);
            listBox.addView(b, lp);
        }

        addHeader("⭐  Kayıtlı kanallar");
        if (favs.isEmpty()) {
            addHint("Henüz yok. Bir linke uzun basıp \"Kanallara ekle\" diyebilirsin.\n"
                    + "Örn: bir yayıncının profili → x.com/kullaniciadi");
        }
        // Saved channels get a star prefix and history entries a play prefix. Both kinds open
        // through openLink.
        for (String url : favs) addItem(url, true);

        addHeader("🕘  Son açılanlar");
        if (history.isEmpty()) addHint("Açtığın linkler burada listelenir.");
        for (String url : history) addItem(url, false);

        if (focusIdx >= 0) {
            // Clamping keeps the index in range when the list shrank: focus on child 12 with only
            // 10 children left moves to child 9. Three headers are always added, so the child
            // count is never zero. A non-focusable view at that index receives no focus.
            View restore = listBox.getChildAt(Math.min(focusIdx, listBox.getChildCount() - 1));
            if (restore != null && restore.isFocusable()) restore.requestFocus();
        }
    }

    private void playlistMenu(final int idx) {
        // Read again because the playlist may have changed since the row was built. An index past
        // the end opens no menu.
        final List<Store.Item> list = Store.playlist(this);
        if (idx >= list.size()) return;
        // The positions in this array are the which values handled below.
        String[] items = {"Oynat", "Yukarı taşı", "Aşağı taşı", "Listeden çıkar"};
        new AlertDialog.Builder(this)
                .setTitle((idx + 1) + ". " + list.get(idx).label())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // Index 1 moves the entry up (-1), index 2 moves it down (+1), and any
                        // other index removes it. The lists are rebuilt after every choice,
                        // including play.
                        if (which == 0) App.get().playIndex(idx);
                        else if (which == 1) Store.movePlaylist(MainActivity.this, idx, -1);
                        else if (which == 2) Store.movePlaylist(MainActivity.this, idx, 1);
                        else Store.removeFromPlaylist(MainActivity.this, idx);
                        refreshLists();
                    }
                })
                .show();
    }

    private void addHeader(String title) {
        TextView t = Ui.text(this, title, 16, Ui.MUTED, true);
        t.setPadding(Ui.dp(this, 4), Ui.dp(this, 16), 0, Ui.dp(this, 8));
        listBox.addView(t);
    }

    private void addHint(String message) {
        TextView t = Ui.text(this, message, 13, Ui.MUTED, false);
        t.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 6));
        listBox.addView(t);
    }

    /**
     * Rows store the raw URL; only the label is shortened for display.
     */
    private void addItem(final String url, boolean fav) {
        TextView b = Ui.button(this, (fav ? "⭐  " : "▶  ") + LinkUtil.shortLabel(url));
        b.setTextSize(16);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openLink(url); }
        });
        b.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                itemMenu(url);
                return true;
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 8);
        listBox.addView(b, lp);
    }

    private void itemMenu(final String url) {
        // Read once when the menu opens. Both the label of option 1 and what it does depend on
        // this value, so they stay in agreement even if the store changes while the dialog is up.
        final boolean isFav = Store.isFavorite(this, url);
        String[] items = {
                "Aç",
                isFav ? "Kanallardan çıkar" : "Kanallara ekle",
                "Son açılanlardan sil",
                "Yayın listesine ekle"
        };
        new AlertDialog.Builder(this)
                .setTitle(LinkUtil.shortLabel(url))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        if (which == 0) {
                            openLink(url);
                        } else if (which == 1) {
                            if (isFav) Store.removeFavorite(MainActivity.this, url);
                            else Store.addFavorite(MainActivity.this, url);
                            refreshLists();
                        } else if (which == 2) {
                            Store.removeHistory(MainActivity.this, url);
                            refreshLists();
                        } else {
                            List<String> one = new ArrayList<String>();
                            one.add(url);
                            // The return value is the number of entries added. For a one-element
                            // list, 0 means this link was not added, which the toast explains as
                            // already listed or full.
                            int added = Store.addToPlaylist(MainActivity.this, one, null);
                            Toast.makeText(MainActivity.this,
                                    added > 0 ? "Listeye eklendi" : "Zaten listede ya da liste dolu",
                                    Toast.LENGTH_SHORT).show();
                            refreshLists();
                        }
                    }
                })
                .show();
    }

    private void refreshQr() {
        int port = App.get().serverPort();
        String ip = Assets.lanIp();
        // Preferred: the hosted panel with the LAN address appended so it talks
        // straight to this TV, but only while that page responds (probed in the
        // background). Otherwise the panel served by the app itself.
        String localUrl = (ip != null && port > 0) ? "http://" + ip + ":" + port : null;
        String panelUrl = null;
        if (localUrl != null) {
            panelUrl = pagesOk == Boolean.TRUE ? PAGES_URL + "?h=" + ip + ":" + port : localUrl;
        }
        if (panelUrl == null) {
            // A null IP means no network. Otherwise the port is not yet positive, so the server is
            // reported as starting.
            urlView.setText(ip == null ? "Ağ bağlantısı bulunamadı" : "Sunucu başlatılıyor…");
            qrView.setImageBitmap(null);
            lastPanelUrl = null;   // the same URL coming back is drawn again
            return;
        }
        // Returning here also skips checkPages, so the probe is considered only when a different
        // URL is about to be drawn.
        if (panelUrl.equals(lastPanelUrl)) return;   // already showing this
        lastPanelUrl = panelUrl;
        // Shows only ip:port, whichever URL the QR encodes.
        urlView.setText(ip + ":" + port);            // readable LAN address under the QR
        try {
            // If encoding fails, the previous image stays. lastPanelUrl has already been updated
            // by then.
            qrView.setImageDrawable(qrDrawable(panelUrl, Ui.dp(this, 280)));
        } catch (Exception ignored) {
        }
        checkPages();
    }

    /** Probe the hosted panel in the background (ok.txt reachable). */
    private void checkPages() {
        long now = System.currentTimeMillis();
        // The throttle is 30 minutes after a successful probe and 1 minute otherwise, including
        // when no probe has finished. A failure 40 seconds ago gives 40000 < 60000, so the call
        // returns.
        if (now - pagesCheckedAt < (pagesOk == Boolean.TRUE ? 30L * 60_000L : 60_000L)) return;
        // Set before the thread starts, so calls made inside the window do not launch a second
        // probe.
        pagesCheckedAt = now;
        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection)
                            new URL(PAGES_URL + "ok.txt?t=" + System.currentTimeMillis()).openConnection();
                    c.setConnectTimeout(6000);
                    c.setReadTimeout(6000);
                    if (c.getResponseCode() == 200) {
                        // One read of at most 8 bytes. It counts as reachable only with HTTP 200,
                        // at least 2 bytes read, and text starting with "ok".
                        byte[] buf = new byte[8];
                        int n = c.getInputStream().read(buf);
                        ok = n >= 2 && new String(buf, 0, n, "UTF-8").startsWith("ok");
                    }
                } catch (Exception ignored) {
                } finally {
                    if (c != null) c.disconnect();
                }
                // An unchanged result causes no redraw. The first result is always stored, because
                // pagesOk starts as null.
                if (pagesOk != null && pagesOk == ok) return;   // unchanged
                pagesOk = ok;
                // refreshQr touches views, so it is posted to the main thread, where it picks the
                // URL from the new pagesOk.
                handler.post(new Runnable() {
                    @Override public void run() { refreshQr(); }
                });
            }
        }).start();
    }

    // ---- QR painter ----

    private BitmapDrawable qrDrawable(String text, int sizePx) {
        // Medium error correction; encodeText chooses the smallest version that fits the text.
        QrCode qr = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);
        // Four light modules of quiet zone on each side.
        int border = 4;
        int dim = qr.size + border * 2;
        // Integer module size, at least 2 pixels. A 29-module code gives dim 37; with sizePx 560,
        // scale is 560/37 = 15 and the bitmap is 555 pixels square.
        int scale = Math.max(2, sizePx / dim);
        int px = dim * scale;

        int[] pixels = new int[px * px];
        // Everything starts light, and only dark modules are painted over it.
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < qr.size; y++) {
            for (int x = 0; x < qr.size; x++) {
                if (!qr.getModule(x, y)) continue;
                int sx = (x + border) * scale;
                int sy = (y + border) * scale;
                for (int dy = 0; dy < scale; dy++) {
                    // Fills scale pixels in each of scale rows, so every dark module becomes a
                    // solid square block.
                    Arrays.fill(pixels, (sy + dy) * px + sx, (sy + dy) * px + sx + scale,
                            0xFF000000);
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, px, px, Bitmap.Config.ARGB_8888);
        // Matching the display density means the drawable is shown at its pixel size, without
        // density rescaling.
        bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setFilterBitmap(false);              // keep modules crisp, not blurred
        drawable.setAntiAlias(false);
        drawable.setDither(false);
        return drawable;
    }

    // ---- Dialogs -------------------------------------------------------

    private void askForLink() {
        final EditText input = new EditText(this);
        input.setHint("x.com/... linki veya @kullaniciadi");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Pressing Go on the keyboard triggers the editor-action listener set below.
        input.setImeOptions(EditorInfo.IME_ACTION_GO);

        // The dialog is created before the listener is attached so that the listener can dismiss
        // it.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Yayın linki")
                .setMessage("Tam link, @kullanıcıadı veya gönderi numarası yazabilirsin.")
                .setView(input)
                .setPositiveButton("Aç", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        openLink(input.getText().toString());
                    }
                })
                .setNegativeButton("Vazgeç", null)
                .create();

        // Any editor action dismisses the dialog and opens the text. Returning true consumes the
        // action.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                dialog.dismiss();
                openLink(input.getText().toString());
                return true;
            }
        });

        dialog.show();
    }

    private void openLink(String raw) {
        // Accepts full links, handles or post numbers; null means nothing usable was found.
        String link = LinkUtil.normalize(raw);
        if (link == null) {
            Toast.makeText(this, "Geçerli bir link bulunamadı", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TermsActivity.accepted(this)) {
            // Queued for onResume, which takes and opens it after the terms are accepted.
            Store.setPending(this, link);
            return;   // resume opens it once the user accepts
        }
        // Recorded before launch, so the link appears under recent links when the user comes back.
        Store.addHistory(this, link);
        Intent intent = new Intent(this, BrowserActivity.class);
        // The WATCH action carries the link in the "url" extra, while the browse button sends
        // BROWSE with no extra.
        intent.setAction(BrowserActivity.ACTION_WATCH);
        intent.putExtra(BrowserActivity.EXTRA_URL, link);
        startActivity(intent);
    }

    /**
     * A static help dialog describing first login, opening streams and the remote-control keys.
     */
    private void showHelp() {
        new AlertDialog.Builder(this)
                .setTitle("Nasıl kullanılır?")
                .setMessage(
                        "1) İlk sefer: \"X'te gez · giriş yap\" ile X hesabına gir. Bazı yayınlar "
                        + "girişsiz açılmaz.\n\n"
                        + "2) Yayını aç: Telefonda X'teki yayının \"Paylaş → Linki kopyala\" ile "
                        + "linkini al, QR'daki sayfaya yapıştır ve \"TV'de aç\"a bas. Ya da burada "
                        + "\"Link yaz ve aç\".\n\n"
                        + "3) Yayın bulunduğunda otomatik olarak sade tam ekran oynatıcıya geçer.\n\n"
                        + "Kumanda:\n"
                        + "• Web sayfasında: yön tuşları imleci gezdirir, OK tıklar, ekran "
                        + "kenarında kaydırır.\n"
                        + "• OK'e uzun bas: videoyu tam ekrana zorla (tiyatro modu).\n"
                        + "• Oynatıcıda: OK duraklat, ◀ ▶ 10 sn sar, OK'e uzun bas: görüntü kalitesi.\n"
                        + "• Yayın listesi: ▲ ▼ (veya CH+/CH−) önceki/sonraki yayın, 1-9 tuşları "
                        + "doğrudan seçer.\n"
                        + "• Geri: çıkış.")
                .setPositiveButton("Tamam", null)
                .show();
    }
}
