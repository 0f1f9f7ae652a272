/*
 * Opens a requested page, or a home page, in a WebView and looks for m3u8 addresses (as
 * LinkUtil.isM3u8 judges them) in three places: the page's network requests, its service-worker
 * requests, and an injected script. After a 500 ms settle it hides the page and plays the stream
 * in a second WebView, which loads a local player page whose requests are proxied with CORS
 * headers. A static page-to-stream cache lets a repeat open skip the page. A failed player either
 * searches again or falls back to full-screening the page's own video ("theater"). Remote keys go,
 * in priority order, to the platform fullscreen view, playlist switching, the player, the theater
 * video, or a cursor turned into synthetic mouse and touch events. WebView callbacks post to the
 * main-thread handler, and the playerGen counter captured by delayed callbacks cancels those from
 * an earlier page or player.
 */
package com.alrania.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/** Sayfa + sade oynatıcı + imleç burada. */
public class BrowserActivity extends Activity {
    /**
     * Intent contract read by handleIntent: ACTION_WATCH carries the address in EXTRA_URL and may
     * carry a playlist position in EXTRA_INDEX, where -1 or absent means "look it up in the
     * playlist".
     */
    public static final String ACTION_WATCH  = "com.alrania.app.WATCH";
    public static final String ACTION_BROWSE = "com.alrania.app.BROWSE";
    public static final String EXTRA_URL   = "url";
    public static final String EXTRA_INDEX = "index";

    /**
     * Requests under this prefix never reach the network: proxy answers them from app assets, and
     * the player WebView loads player.html from here.
     */
    private static final String PLAYER_ORIGIN = "https://xtv.local/";

    /**
     * Text of the page.js asset. It is injected at page start, at page finish, and whenever the
     * scan loop finds no hook; null or empty makes inject a no-op.
     */
    private String pageJs;

    /**
     * Children of root from bottom to top: web, then the player inserted at index 1, then
     * customHolder, cursor and hint.
     */
    private FrameLayout root, customHolder;
    private WebView web, player;
    private CursorView cursor;
    private TextView hint;
    private View customView;
    /**
     * Callback for the view currently in customHolder; it is called and cleared in hideCustom so
     * the WebView leaves its fullscreen state.
     */
    private WebChromeClient.CustomViewCallback customCallback;

    /**
     * Created during construction on the main thread and bound to its looper. JavaScript-interface
     * and request-interception callbacks post here so that every field below is changed on one
     * thread.
     */
    private final Handler handler = new Handler();

    // ---- durum ----
    private volatile String targetUrl;         // göstermek istediğimiz asıl sayfa
    /**
     * Index into Store.playlist of the stream being watched, -1 when it was not opened from the
     * playlist; playlistActive and the switch hint both depend on it.
     */
    private volatile int playlistIdx = -1;     // çalınan yayının listedeki yeri (yoksa -1)
    private boolean watchMode;                 // izlemek için açıldı (ana sayfa gezinmesi değil)
    private boolean theater;                   // sayfadaki video tam ekran
    private boolean theaterAfterLoad;          // sayfa açılınca tam ekrana geç
    private boolean playerShowing;             // sade oynatıcı açık
    private boolean clearHistoryOnLoad;        // izleme sayfası ilk yüklenişte geçmişi sil
    /**
     * Read only by playerFailed: true means the stream address came from M3U8_CACHE, so a failure
     * discards the entry and searches the page again instead of falling back to theater.
     */
    private boolean playerFromCache;           // oynatıcı önbellekle açıldı (olmazsa yeniden ara)
    private String playerPageUrl;              // oynatıcı hangi sayfa içindi (kapatınca oraya dönmek için)
    /**
     * onM3u8 ignores detections for this exact page; doUpdateVisitedHistory clears it once history
     * moves to another non-about URL, and resetForNewPage clears it on every watch.
     */
    private String suppressedUrl;              // bu sayfada oynatıcı tekrar açılmasın
    private String blankedFrom;                // oynatıcı açılırken boşalttığımız sayfa

    // ---- akıllı seçim için ----
    private final Set<String> seen = new HashSet<>();
    private String seenForUrl;                 // seen'ı hangi sayfa için topladık
    private String pendingM3u8;                // gecikmeli karara giden aday
    /**
     * Generation counter bumped by resetForNewPage, openPlayer and closePlayer. Delayed runnables
     * and JavaScript callbacks capture it and do nothing if it has moved, so late results never
     * act on a newer page or player.
     */
    private int playerGen = 0;

    // ---- m3u8 önbelleği: aynı yayın ikinci açılışta doğrudan oynatılır ----
    private static final long CACHE_MS = 4 * 60 * 60 * 1000L;
    /**
     * Static, so the cache outlives the activity and is shared by every instance; both maps are
     * keyed by page URL and touched only inside the synchronized static helpers below.
     */
    private static final Map<String, String> M3U8_CACHE = new HashMap<>();
    private static final Map<String, Long> M3U8_TIME = new HashMap<>();

    /**
     * Returns null for unknown or expired entries; expired ones stay in the maps until overwritten
     * or removed. Stored at t=0, a read at t=14,400,000 still hits because of <=, and one at
     * t=14,400,001 misses.
     */
    private static synchronized String cachedM3u8(String url) {
        Long t = M3U8_TIME.get(url);
        return t != null && System.currentTimeMillis() - t <= CACHE_MS ? M3U8_CACHE.get(url) : null;
    }
    /**
     * A null page is ignored, so callers may pass an absent URL without a check.
     */
    private static synchronized void cachePut(String page, String m3u8) {
        if (page == null) return;
        M3U8_CACHE.put(page, m3u8);
        M3U8_TIME.put(page, System.currentTimeMillis());
    }
    private static synchronized void cacheRemove(String page) {
        M3U8_CACHE.remove(page); M3U8_TIME.remove(page);
    }

    /**
     * Package-private read access to the playlist position and target address for other classes of
     * the app.
     */
    int playlistIndex() { return playlistIdx; }
    String currentUrl() { return targetUrl; }

    /**
     * True only when the current stream came from the playlist and the playlist holds at least two
     * items; with a single item the up/down and channel keys keep their other meanings.
     */
    private boolean playlistActive() {
        return playlistIdx >= 0 && Store.playlist(this).size() > 1;
    }
    /* delta: +1 sonraki, -1 önceki; liste sonunda başa döner. */
    void switchRelative(int delta) {
        List<Store.Item> list = Store.playlist(this);
        if (list.isEmpty()) return;
        int pos = playlistIdx < 0 ? 0 : ((playlistIdx + delta) % list.size() + list.size()) % list.size();
        switchTo(pos);
    }
    /**
     * An out-of-range position only shows a hint with the 1-based number, e.g. digit 7 on a 3-item
     * list says the 7th stream is missing. A valid one is added to history, App is told the data
     * changed, and watch opens it with the cache allowed.
     */
    void switchTo(int pos) {
        List<Store.Item> list = Store.playlist(this);
        if (pos < 0 || pos >= list.size()) {
            showHint("Listede " + (pos + 1) + ". yayın yok", 2000);
            return;
        }
        String url = list.get(pos).url;
        Store.addHistory(this, url);
        App.get().dataChanged();
        watch(url, pos, true);
        showSwitchHint();
    }
    /**
     * Shows nothing unless playlistIdx is inside the list. Index 1 of 3 items reads "2/3", and the
     * key help is appended only when there is more than one item.
     */
    private void showSwitchHint() {
        List<Store.Item> list = Store.playlist(this);
        if (playlistIdx >= 0 && playlistIdx < list.size()) {
            String keys = list.size() > 1 ? "     ▲ ▼ yayın değiştir · 1-" + list.size() + " doğrudan seç" : "";
            showHint("📺 " + (playlistIdx + 1) + "/" + list.size() + " · "
                + list.get(playlistIdx).label() + keys, 4000);
        }
    }

    /**
     * Clears all per-page detection state before a new watch. Bumping playerGen first drops a
     * pending 500 ms stream decision and the 15 s theater fallback left over from the previous
     * page.
     */
    private void resetForNewPage() {
        playerGen++;            // eski sayfanın geç gelen m3u8 kararları iptal
        seen.clear();
        seenForUrl = null;
        pendingM3u8 = null;
        suppressedUrl = null;
        theaterAfterLoad = false;
        if (theater) setTheater(false);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Until terms are accepted, the requested address (watch extra or VIEW data) is parked
        // with Store.setPending and this activity hands over to MainActivity and finishes without
        // building views.
        if (!TermsActivity.accepted(this)) {              // önce şartlar; açılacak adres beklemeye alınır
            Intent first = getIntent();
            if (first != null && ACTION_WATCH.equals(first.getAction()) && first.getStringExtra(EXTRA_URL) != null) {
                Store.setPending(this, first.getStringExtra(EXTRA_URL));
            } else if (first != null && Intent.ACTION_VIEW.equals(first.getAction()) && first.getData() != null) {
                Store.setPending(this, LinkUtil.normalize(first.getData().toString()));
            }
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }

        // Registers this instance with App; onResume registers it again and onDestroy unregisters
        // it only if it is still the registered one.
        App.get().setBrowser(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // ekran açık kalsın
        pageJs = Assets.readString(this, "page.js");

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        web = new WebView(this);
        setupWeb(web);
        root.addView(web, match());

        customHolder = new FrameLayout(this);
        customHolder.setBackgroundColor(0xFF000000);
        customHolder.setVisibility(View.GONE);
        root.addView(customHolder, match());

        cursor = new CursorView(this);
        root.addView(cursor, match());

        hint = Ui.text(this, "", 16, 0xFFFFFFFF, false);
        hint.setBackground(Ui.round(this, 0xCC000000, 12));
        hint.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        hint.setVisibility(View.GONE);
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        hlp.setMargins(Ui.dp(this, 28), 0, Ui.dp(this, 28), Ui.dp(this, 24));
        root.addView(hint, hlp);

        setContentView(root);

        // handleIntent runs after every view exists because watch and showHint touch web, cursor
        // and hint. The scan loop starts 1.5 s later and then reschedules itself every 1.2 s until
        // onDestroy removes all callbacks.
        handleIntent(getIntent());
        handler.postDelayed(scanLoop, 1500);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent from now on.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A VIEW address is normalised through LinkUtil. When there is no watch address and a target
     * already exists (a reused activity), nothing changes; only the very first plain open loads
     * the home page.
     */
    private void handleIntent(Intent intent) {
        String watch = null; int index = -1;
        if (intent != null) {
            if (ACTION_WATCH.equals(intent.getAction())) {
                watch = intent.getStringExtra(EXTRA_URL);
            } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                watch = LinkUtil.normalize(intent.getData().toString());
            }
        }
        if (watch != null) {
            Store.clearPending(this);
            Store.addHistory(this, watch);
            // intent cannot be null here, because watch is set only inside the intent != null
            // branch.
            index = intent.getIntExtra(EXTRA_INDEX, -1);
            if (index < 0) index = Store.indexInPlaylist(this, watch);
            watch(watch, index, true);
            if (playlistIdx >= 0) showSwitchHint();     // listeden geçtik — değiştirme tuşlarını anlat
        } else if (targetUrl == null) {        // izleme isteği olmayan ilk açılış: ana sayfayı göster
            watchMode = false;
            targetUrl = "https://x.com/home";
            web.loadUrl(targetUrl);
            showHint("Yön tuşları: imleç · OK: tıkla · Ekran kenarı: kaydır · " +
                "OK uzun bas: videoyu tam ekran yap", 7000);
        }
    }

    /** İzleme açılışı / yayın değişimi. allowCache=false → önbellekteki adrese güvenme. */
    private void watch(String url, int playlistPos, boolean allowCache) {
        watchMode = true;
        targetUrl = url;
        playlistIdx = playlistPos;
        resetForNewPage();
        if (playerShowing) closePlayer(false);

        String cached = allowCache && Store.cleanPlayer(this) ? cachedM3u8(url) : null;
        if (LinkUtil.isM3u8(url) || cached != null) {
            web.stopLoading();                 // oynatılacak adres belli: sayfayı hiç açma
            web.loadUrl("about:blank");
            openPlayer(cached != null ? cached : url, url, false);
            // Set after openPlayer, since openPlayer does not touch it; playerFailed later reads
            // it to decide between searching again and theater.
            playerFromCache = cached != null;
        } else {
            // Consumed by the first non-blank onPageFinished, which clears the back history so
            // Back from the watched page exits instead of returning to an earlier page.
            clearHistoryOnLoad = true;   // bu yükleniş izleme açılışı — geri geçmişi temiz başlasın
            web.loadUrl(url);            // inject zaten pageStarted'da
            showHint("⏳ Yayın aranıyor…  (Giriş istenirse imleçle giriş yapın)", 8000);

            // Süre içinde sade oynatıcı açılmadıysa sayfadaki videoyu tam ekran yapmayı dene.
            final int gen = playerGen;
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (gen == playerGen && !playerShowing && !theater && watchMode
                        && LinkUtil.isWatchable(web.getUrl())) {
                        setTheaterOn(3, "Video tam ekran yapıldı · OK: duraklat · Geri: sayfaya dön");
                    }
                }
            }, 15_000);
        }
    }

    /* ============ web view kurulumu ============ */

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWeb(WebView wv) {
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUserAgentString(UA);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        wv.setBackgroundColor(0xFF000000);
        wv.setFocusable(true);
        wv.setFocusableInTouchMode(true);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView, and the cookie store is also read by
        // proxy when it forwards stream requests.
        cm.setAcceptThirdPartyCookies(wv, true);

        // Exposed to page JavaScript as XTV. found runs on a WebView binder thread, so it only
        // posts the address to the main-thread handler.
        wv.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void found(final String m3u8) {                 // page.js yakaladı
                handler.post(new Runnable() { @Override public void run() { onM3u8(m3u8); } });
            }
        }, "XTV");

        wv.setWebViewClient(new WebViewClient() {
            // http/https/about dışındaki şemaları açmıyoruz.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                String scheme = r.getUrl().getScheme();
                // Returning true cancels navigation to any scheme other than http, https and
                // about; those three load normally.
                return !"http".equals(scheme) && !"https".equals(scheme) && !"about".equals(scheme);
            }
            // Sayfanın her ağ isteğinde m3u8 aranır; JS'in kaçırdığı da burada görülür.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                observe(r.getUrl().toString());
                return null;
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // The hook is injected at page start and again at finish; the scan loop re-injects
                // whenever it finds window.__xtv absent.
                inject();
            }
            @Override public void onPageFinished(WebView v, String url) {
                // about:blank is what openPlayer and watch load to empty the page, so it must not
                // clear history or start theater.
                if ("about:blank".equals(url)) return;
                inject();
                if (clearHistoryOnLoad) {          // izleme açılışında geri geçmişini sıfırla
                    clearHistoryOnLoad = false;
                    v.clearHistory();
                }
                // Set either by an earlier theater or by playerFailed / the theater command. The
                // flags are cleared here, and after 1.2 s theater is retried up to six more times,
                // silently.
                if (theater || theaterAfterLoad) { // sayfa açıldı, şimdi tam ekrana geç
                    theaterAfterLoad = false;
                    theater = false;
                    handler.postDelayed(new Runnable() {
                        @Override public void run() { setTheaterOn(6, null); }
                    }, 1200);
                }
            }
            @Override public void doUpdateVisitedHistory(WebView v, String url, boolean reload) {
                // Başka bir sayfaya geçildiyse bastırmayı kaldır
                if (url == null || url.startsWith("about:")) return;
                if (suppressedUrl != null && !url.equals(suppressedUrl)) suppressedUrl = null;
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            // Only one platform fullscreen view at a time: a second request is declined at once
            // through its callback. The cursor hides while the view is shown.
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                if (customView != null) { cb.onCustomViewHidden(); return; }
                customView = view; customCallback = cb;
                customHolder.addView(view, match());
                customHolder.setVisibility(View.VISIBLE);
                cursor.setVisibility(View.GONE);
            }
            @Override public void onHideCustomView() { hideCustom(); }
            // A 1×1 bitmap replaces the WebView's default video poster.
            @Override public Bitmap getDefaultVideoPoster() {
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        });

        // Service worker istekleri de taransın
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                ServiceWorkerController.getInstance().setServiceWorkerClient(
                    new ServiceWorkerClient() {
                        @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest r) {
                            observe(r.getUrl().toString());
                            return null;
                        }
                    });
            } catch (Exception ignored) {}
        }
    }

    /**
     * Re-evaluating the whole script each time is the only injection step; what page.js does on
     * repeat runs is up to the script.
     */
    private void inject() {
        if (pageJs != null && !pageJs.isEmpty()) runJs(web, pageJs);
    }
    /**
     * Fire-and-forget evaluation with no result callback; a null WebView or an exception is
     * ignored.
     */
    private static void runJs(WebView wv, String js) {
        if (wv != null) try { wv.evaluateJavascript(js, null); } catch (Exception ignored) {}
    }

    /**
     * Called from background threads by both interceptors; only matching addresses are posted, so
     * onM3u8 always runs on the main thread.
     */
    private void observe(final String url) {
        if (LinkUtil.isM3u8(url)) {
            handler.post(new Runnable() { @Override public void run() { onM3u8(url); } });
        }
    }

    /* ============ yayın tespiti + akıllı seçim ============ */

    // page.js'in bulduklarını düzenli aralıkla sor; kanca yoksa yeniden yükle.
    private final Runnable scanLoop = new Runnable() {
        @Override public void run() {
            handler.postDelayed(this, 1200);
            if (playerShowing || web == null) return;
            String pageUrl = web.getUrl();
            if (pageUrl == null || pageUrl.startsWith("about:")) return;
            web.evaluateJavascript("(function(){try{return window.__xtv?__xtv.scan():null}catch(e){return null}})()",
                new ValueCallback<String>() { @Override public void onReceiveValue(String json) {
                    if (json == null || "null".equals(json)) { inject(); return; }
                    try {
                        JSONArray a = new JSONArray(json);
                        for (int i = 0; i < a.length(); i++) onM3u8(a.getString(i));
                    } catch (Exception ignored) {}
                }});
        }
    };
    /**
     * User-agent string sent by both WebViews and by proxy's own HTTP requests.
     */
    static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/142.0.0.0 Safari/537.36";
    /**
     * Long-press state shared by the player and cursor OK handling: okDown marks a fresh press,
     * okLong marks that the fourth key repeat already fired the long action.
     */
    private boolean okDown, okLong;        // OK: kısa bas tıklama, uzun bas tam ekran

    /**
     * Entry point for every detected address, always on the main thread. It is ignored when a
     * player is open or the activity is finishing, and counts once per page. Unwatchable or
     * suppressed pages record it but act on nothing. Without the clean player it goes to theater;
     * otherwise it becomes the single pending candidate.
     */
    private void onM3u8(final String m3u8) {
        if (playerShowing || isFinishing()) return;
        final String page = web.getUrl();
        if (page == null || page.startsWith("about:")) return;

        if (!page.equals(seenForUrl)) { seen.clear(); seenForUrl = page; }
        if (!seen.add(m3u8)) return;                                 // zaten bu sayfada gördük
        // The address was already added to seen, so it stays ignored on this page even if
        // suppression is later lifted.
        if (!LinkUtil.isWatchable(page) || page.equals(suppressedUrl)) return;

        if (!Store.cleanPlayer(this)) {                              // tercih: doğrudan X oynatıcısı
            if (!theater) setTheaterOn(3, "Video tam ekran yapıldı · OK: duraklat · Geri: sayfaya dön");
            return;
        }
        // İlk aday kısa süre bekletilir; sayfa bu sürede değişmediyse oynatıcı onunla açılır.
        if (pendingM3u8 != null) return;
        pendingM3u8 = m3u8;
        final int gen = playerGen;
        // After 500 ms the candidate is used only if no new page, player or close bumped
        // playerGen, no player opened, and the WebView is still on the same URL.
        handler.postDelayed(new Runnable() { @Override public void run() {
            // Only its own candidate (the same object) is taken; a newer page's one is left for its own wait.
            if (pendingM3u8 != m3u8) return;
            pendingM3u8 = null;
            if (m3u8 == null || gen != playerGen || playerShowing) return;
            String now = web.getUrl();
            if (now == null || !now.equals(page)) return;   // bekleme bitene kadar bir yere gidilmiş
            cachePut(page, m3u8);
            if (watchMode && sameTarget(page, targetUrl)) cachePut(targetUrl, m3u8); // gelen URL farklı biçimde açılmış olabilir
            openPlayer(m3u8, page, true);
            playerFromCache = false;
        }}, 500);
    }

    /* ============ sade oynatıcı ============ */

    @SuppressLint("SetJavaScriptEnabled")
    private void openPlayer(String m3u8, final String pageUrl, boolean follows) {
        // The new generation invalidates pending page callbacks and is captured for this player's
        // onFatal, so errors from a replaced player are ignored.
        playerGen++;
        final int gen = playerGen;
        playerShowing = true;
        playerPageUrl = pageUrl;
        if (theater) setTheater(false);
        cursor.setVisibility(View.GONE);
        hideHint();
        blankedFrom = null;
        // Sayfanın sesini kes ve sayfayı boşalt; kapatınca geri dönülebilsin diye adresi tut.
        String webUrl = web.getUrl();
        if (follows && webUrl != null && !webUrl.startsWith("about:")) {
            runJs(web, "window.__xtv&&__xtv.pauseAll()");
            blankedFrom = webUrl;
            web.loadUrl("about:blank");
        }
        web.setVisibility(View.INVISIBLE);

        // Only one player WebView exists at a time; the previous one is stopped, detached and
        // destroyed first.
        if (player != null) destroyWeb(player);
        player = new WebView(this);
        WebSettings s = player.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUserAgentString(UA);
        player.setBackgroundColor(0xFF000000);
        // Not focusable, so keys keep arriving at dispatchKeyEvent and reach the player only
        // through xtvKey calls.
        player.setFocusable(false);
        // Exposed to player.html as XTVP. onFatal hops to the main thread and calls playerFailed
        // only while its generation is current; onPlaying does nothing.
        player.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onFatal(final String why) {
                /* eski bir oynatıcıdan geç gelen hata yok sayılır */
                handler.post(new Runnable() { @Override public void run() {
                    if (gen != playerGen) return;
                    playerFailed(why);
                }});
            }
            @JavascriptInterface public void onPlaying() {}
        }, "XTVP");

        player.setWebChromeClient(new WebChromeClient() {
            @Override public Bitmap getDefaultVideoPoster() {
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        });
        player.setWebViewClient(new WebViewClient() {
            // The player page may never navigate, and every subresource, local or remote, is
            // served by proxy.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return proxy(r);
            }
        });
        root.addView(player, 1, match());  // sayfanın üstüne, imlecin altına

        String src;
        // The stream address travels as a URL-encoded src query parameter; if encoding throws, the
        // raw address is used.
        try { src = URLEncoder.encode(m3u8, "UTF-8"); } catch (Exception e) { src = m3u8; }
        player.loadUrl(PLAYER_ORIGIN + "player.html?src=" + src);
    }

    /** Oynatıcı açılamadı: önbellekten açıldıysa yeniden ara, yoksa X'in kendi oynatıcısına dön. */
    private void playerFailed(String why) {
        if (playerFromCache && targetUrl != null) {
            cacheRemove(targetUrl);
            if (playerPageUrl != null) cacheRemove(playerPageUrl);
            playerFromCache = false;
            watch(targetUrl, playlistIdx, false);
            showHint("⏳ Yayın yeniden aranıyor…", 5000);
        } else {
            if (playerPageUrl != null) cacheRemove(playerPageUrl);
            showHint("Sade oynatıcı açılamadı, X'in kendi oynatıcısı tam ekran yapılıyor…", 5000);
            closePlayer(true);
            // A player opened straight from an m3u8 address has no page to return to, so neither
            // flag is set.
            if (playerPageUrl != null && !LinkUtil.isM3u8(playerPageUrl)) {   // sayfaya dönülür ve sayfadaki video tam ekran yapılır
                suppressedUrl = playerPageUrl;
                theaterAfterLoad = true;
            }
        }
    }

    /** @param toPage  oynatıcının açıldığı sayfaya dön */
    private void closePlayer(boolean toPage) {
        playerGen++;
        playerShowing = false;
        if (player != null) { destroyWeb(player); player = null; }
        web.setVisibility(View.VISIBLE);
        cursor.setVisibility(View.VISIBLE);
        if (toPage && playerPageUrl != null && !LinkUtil.isM3u8(playerPageUrl)) {
            suppressedUrl = playerPageUrl; // sayfaya dönünce oynatıcı kendiliğinden yeniden açılmasın
            if (blankedFrom != null && blankedFrom.equals(playerPageUrl) && web.canGoBack()) {
                web.goBack();
            } else {
                web.loadUrl(playerPageUrl);
            }
            blankedFrom = null;
        }
    }

    /**
     * Stops, blanks, detaches and destroys a WebView; null is a no-op and any exception is
     * swallowed.
     */
    private static void destroyWeb(WebView wv) {
        if (wv == null) return;
        try {
            wv.stopLoading(); wv.loadUrl("about:blank");
            ViewGroup p = (ViewGroup) wv.getParent();
            if (p != null) p.removeView(wv);
            wv.destroy();
        } catch (Exception ignored) {}
    }

    /** xtv.local yerelden (oynatıcı sayfası, hls.js); geri kalan istekler CORS başlıklarıyla aktarılır. */
    private WebResourceResponse proxy(WebResourceRequest req) {
        String url = req.getUrl().toString();
        if (url.startsWith(PLAYER_ORIGIN)) {
            String path = req.getUrl().getPath();
            if (path != null && path.endsWith("/hls.min.js")) {
                return new WebResourceResponse("application/javascript", "UTF-8",
                    new ByteArrayInputStream(Assets.read(this, "hls.min.js")));
            }
            return new WebResourceResponse("text/html", "UTF-8",
                new ByteArrayInputStream(Assets.read(this, "player.html")));
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Headers", "*");
        headers.put("Access-Control-Expose-Headers", "*");
        // Preflight requests are answered here with an empty 204 and the CORS headers, without
        // contacting the server.
        if ("OPTIONS".equalsIgnoreCase(req.getMethod())) {
            return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content", headers,
                new ByteArrayInputStream(new byte[0]));
        }
        // Anything not starting with "http" (both http and https do) returns null, so the WebView
        // handles it itself.
        if (!url.startsWith("http")) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(25000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Referer", "https://x.com/");
            c.setRequestProperty("Origin", "https://x.com");
            c.setRequestProperty("Accept", "*/*");
            // Of the player's own headers only Range is forwarded, so partial segment requests
            // keep working; the rest are fixed values.
            Map<String, String> reqHeaders = req.getRequestHeaders();
            if (reqHeaders != null) {
                for (Map.Entry<String, String> entry : reqHeaders.entrySet()) {
                    if ("range".equalsIgnoreCase(entry.getKey())) c.setRequestProperty("Range", entry.getValue());
                }
            }
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && url.contains(".x.com/")) c.setRequestProperty("Cookie", cookie);
            int code = c.getResponseCode();
            // Status 400 and above is read from the error stream; a null stream becomes an empty
            // body so the response is still valid.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) in = new ByteArrayInputStream(new byte[0]);
            String contentType = c.getContentType();
            String mime = "application/octet-stream";
            String charset = null;
            if (contentType != null) {
                // "text/html; charset=UTF-8" yields mime "text/html" and charset "utf-8"
                // (lower-cased); with no Content-Type the mime stays application/octet-stream and
                // the charset null.
                String[] parts = contentType.split(";");
                mime = parts[0].trim();
                for (String part : parts) {
                    String p = part.trim().toLowerCase();
                    if (p.startsWith("charset=")) charset = p.substring(8);
                }
            }
            // m3u8 URLs always get the HLS playlist type, whatever the server sent.
            if (LinkUtil.isM3u8(url)) mime = "application/vnd.apple.mpegurl";
            String contentRange = c.getHeaderField("Content-Range");
            if (contentRange != null) headers.put("Content-Range", contentRange);
            String acceptRanges = c.getHeaderField("Accept-Ranges");
            if (acceptRanges != null) headers.put("Accept-Ranges", acceptRanges);
            // A 3xx still present after automatic redirect handling is reported as 502, since the
            // redirect target was not fetched.
            if (code >= 300 && code < 400) code = 502;   // izlenmemiş yönlendirme hata sayılır
            String reason = c.getResponseMessage();
            // A blank reason phrase is replaced with "OK" below 400 and "Error" from 400 up.
            if (reason == null || reason.trim().isEmpty()) reason = code < 400 ? "OK" : "Error";
            return new WebResourceResponse(mime, charset, code, reason, headers, in);
        } catch (Exception ex) {
            if (c != null) c.disconnect();
            return new WebResourceResponse("text/plain", "UTF-8", 502, "Bad Gateway", headers,
                new ByteArrayInputStream(new byte[0]));
        }
    }

    /* ============ sayfadaki videonun tam ekranı ============ */

    private void setTheater(boolean on) {
        if (!on) {
            theater = false;
            updateCursor();
            runJs(web, "window.__xtv&&__xtv.theater(false)");
            return;
        }
        setTheaterOn(0, null);
    }
    /** ok: başarıda gösterilecek ipucu; null ise başarı da başarısızlık da sessiz geçer. */
    private void setTheaterOn(final int retries, final String ok) {
        if (playerShowing || web == null) return;
        inject();                     // sayfa geç yüklendiyse kancayı şimdi oturt, sonra sor
        final int gen = playerGen;
        web.evaluateJavascript("(function(){try{return window.__xtv?__xtv.theater(true):'nojs'}catch(e){return 'err'}})()",
            new ValueCallback<String>() { @Override public void onReceiveValue(String r) {
                // A bumped generation or an open player makes a late answer meaningless, so it is
                // dropped.
                if (gen != playerGen || playerShowing) return;
                if ("\"on\"".equals(r)) {
                    theater = true;
                    updateCursor();
                    if (ok != null) showHint(ok, 4000);
                    return;
                }
                runJs(web, "window.__xtv&&__xtv.theater(false)");
                if (retries > 0) {   // sayfa/video henüz hazır değilmiş olabilir, sonra dene
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            // Each retry stops if theater was turned on meanwhile or the
                            // generation moved.
                            if (gen == playerGen && !theater) setTheaterOn(retries - 1, ok);
                        }
                    }, 2500);
                } else if (ok != null) {
                    showHint("Bu sayfada oynatılacak video bulunamadı", 3000);
                }
            }});
    }
    /**
     * The cursor shows only in plain page browsing: not in theater, not under the player, not over
     * a platform fullscreen view.
     */
    private void updateCursor() {
        cursor.setVisibility((theater || playerShowing || customView != null) ? View.GONE : View.VISIBLE);
    }

    /**
     * Safe to call repeatedly: it returns early when no custom view is shown.
     */
    private void hideCustom() {
        if (customView == null) return;
        customHolder.removeView(customView);
        customHolder.setVisibility(View.GONE);
        customView = null;
        if (customCallback != null) customCallback.onCustomViewHidden();
        customCallback = null;
        updateCursor();
    }

    /* ============ yaşam döngüsü ============ */

    @Override protected void onResume() {
        super.onResume();
        App.get().setBrowser(this);
        // Timers are resumed together with the page WebView; the player only gets onResume.
        web.onResume(); web.resumeTimers();
        if (player != null) player.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
        // Flushes cookies to persistent storage each time the activity is paused.
        CookieManager.getInstance().flush();
    }

    @Override protected void onStop() {
        super.onStop();
        // Pauses media in both WebViews before pausing them, through the page hook and the
        // player's xtvKey function.
        runJs(web, "window.__xtv&&__xtv.pauseAll()");
        if (player != null) runJs(player, "window.xtvKey&&xtvKey('pause')");
        web.onPause(); if (player != null) player.onPause();
    }

    @Override protected void onDestroy() {
        // Removing every callback also stops the scan loop and any pending hint, theater and
        // stream runnables. The App reference is cleared only if a newer instance has not replaced
        // it.
        handler.removeCallbacksAndMessages(null);
        if (App.get().getBrowser() == this) {
            App.get().setBrowser(null);
            // The process-wide service worker client holds this screen; it is let go with it.
            if (Build.VERSION.SDK_INT >= 24)
                try { ServiceWorkerController.getInstance().setServiceWorkerClient(null); } catch (Exception ignored) {}
        }
        destroyWeb(player); destroyWeb(web);
        super.onDestroy();
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /* ============ ipucu ============ */

    private long hintUntil;
    private void showHint(String text, int ms) {
        hint.setText(text);
        hint.setVisibility(View.VISIBLE);
        hintUntil = SystemClock.uptimeMillis() + ms;
        handler.postDelayed(new Runnable() { @Override public void run() {
            if (SystemClock.uptimeMillis() >= hintUntil) hideHint();
        }}, ms);
    }
    private void hideHint() { hint.setVisibility(View.GONE); }

    /** Dışarıdan gelen uzaktan kumanda komutları. */
    void remoteCommand(String command) {
        if ("playpause".equals(command)) {
            if (playerShowing) runJs(player, "xtvKey('playpause')");
            else runJs(web, "window.__xtv&&__xtv.toggle()");
        } else if ("theater".equals(command)) {
            if (playerShowing) { closePlayer(true); theaterAfterLoad = true; }
            else if (theater) setTheater(false); else setTheaterOn(0, "Video tam ekran");
        } else if ("reload".equals(command)) {
            if (playerShowing) player.reload(); else web.reload();
        } else if ("live".equals(command)) {
            if (playerShowing) runJs(player, "xtvKey('live')");
        } else if ("back".equals(command)) {
            goBackOrExit();
        }
    }

    /* ============ tuşlar ============ */

    private float dp(float v) { return Ui.dp(this, v); }

    /**
     * Keys are handled in priority order: platform fullscreen view, digits, channel/media keys,
     * player, theater, then cursor browsing. Returning true consumes the key; everything unmatched
     * goes to the default dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        boolean up = e.getAction() == KeyEvent.ACTION_UP;

        // Over a platform fullscreen view only Back/Escape is intercepted, closing it on key-up;
        // all other keys pass through.
        if (customView != null) {                                   // X'in tam ekran oynatıcısında: yalnız çıkmayı bırak
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) { if (up) hideCustom(); }
            else return super.dispatchKeyEvent(e);
            return true;
        }

        // Digits 1–9 pick playlist positions 0–8 on release; digit 5 opens the fifth item.
        if (code >= KeyEvent.KEYCODE_1 && code <= KeyEvent.KEYCODE_9) {   // 1-9 doğrudan yayın seçimi
            if (up) switchTo(code - KeyEvent.KEYCODE_1);
            return true;
        }

        // Liste etkinse kanal ve önceki/sonraki tuşları yayın değiştirir; liste varken
        // listeden açılmamış bir yayında da önceki/sonraki listeye geçer.
        if (code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN
            || code == KeyEvent.KEYCODE_MEDIA_NEXT || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            // Channel keys switch only when playlistActive. Next/previous media keys also switch
            // when the playlist is non-empty and the current stream is not from it, entering at
            // position 0. Channel-down and next mean +1.
            if (playlistActive() || (!Store.playlist(this).isEmpty() && playlistIdx < 0
                    && (code == KeyEvent.KEYCODE_MEDIA_NEXT || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS))) {
                if (up) switchRelative(code == KeyEvent.KEYCODE_CHANNEL_DOWN || code == KeyEvent.KEYCODE_MEDIA_NEXT ? 1 : -1);
                return true;
            }
            // Without a playlist to switch, media-next in the player jumps to live; channel keys
            // fall through to the later handlers.
            if (code == KeyEvent.KEYCODE_MEDIA_NEXT && playerShowing) {  // oynatıcıda canlıya atla
                if (up) runJs(player, "xtvKey('live')");
                return true;
            }
        }

        if (playerShowing) {                                        // sade oynatıcı: tuşlar oynatıcıya
            String k;
            switch (code) {
                case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ESCAPE:
                    if (up) goBackOrExit();
                    return true;
                // Up/down switch streams when the playlist is active, otherwise they are forwarded
                // to the player.
                case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (playlistActive()) {
                        if (up) switchRelative(code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                        return true;
                    }
                    k = code == KeyEvent.KEYCODE_DPAD_UP ? "up" : "down";
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_MEDIA_REWIND:
                    k = "left";
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    k = "right";
                    break;
                // A press is "ok" on release unless it was held; the fourth repeat sends "up" once
                // and suppresses the release "ok".
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    if (down) {
                        if (e.getRepeatCount() == 0) { okDown = true; okLong = false; }
                        else if (!okLong && e.getRepeatCount() >= 4) {   // uzun bas: oynatıcıya "up"
                            okLong = true;
                            runJs(player, "xtvKey('up')");
                        }
                    } else if (up) {
                        if (okDown && !okLong) runJs(player, "xtvKey('ok')");
                        okDown = false;
                    }
                    return true;
                case KeyEvent.KEYCODE_SPACE: case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY: case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    k = "ok";
                    break;
                // Info keys show the playlist hint on release and also send "info" to the player
                // on the first down.
                case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_INFO: case KeyEvent.KEYCODE_GUIDE:
                    if (up) showSwitchHint();
                    k = "info";
                    break;
                default: return super.dispatchKeyEvent(e);
            }
            // Forwarded once per press, on the first down only; repeats are ignored.
            if (down && e.getRepeatCount() == 0) runJs(player, "xtvKey('" + k + "')");
            return true;
        }

        // In theater, Back/Menu/Escape leave fullscreen and suppress the current page so a
        // detected stream does not open the player there. Up/down switch streams only when the
        // playlist is active but are consumed either way. Left/right seek 10 s per down including
        // repeats.
        if (theater) {                                              // sayfadaki video tam ekran
            switch (code) {
                case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_ESCAPE:
                    if (up) { setTheater(false); suppressedUrl = web.getUrl();
                        showHint("Sayfa görünümü · OK'e uzun basarak tekrar tam ekran", 3500); }
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (up && playlistActive()) switchRelative(code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:  case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (down) runJs(web, "window.__xtv&&__xtv.seek(-10)"); return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (down) runJs(web, "window.__xtv&&__xtv.seek(10)"); return true;
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_A:
                    if (down && e.getRepeatCount() == 0) runJs(web, "window.__xtv&&__xtv.toggle()"); return true;
                default: return super.dispatchKeyEvent(e);
            }
        }

        // Cursor browsing: the arrow keys move the cursor and accelerate with repeat count. OK
        // clicks on release or goes to theater after the fourth repeat. Menu asks for theater.
        // Media play keys toggle the page video. Page/channel keys scroll six wheel steps.
        switch (code) {                                             // normal gezinme: imleç
            case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ESCAPE:
                if (up) goBackOrExit();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:   case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (down) moveCursor(code, e.getRepeatCount());
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (down) {
                    if (e.getRepeatCount() == 0) { okDown = true; okLong = false; }
                    else if (!okLong && e.getRepeatCount() >= 4) {   // basılı tutunca: tam ekran
                        okLong = true;
                        setTheaterOn(0, "Video tam ekran · OK: duraklat · ◀ ▶: 10 sn · Geri: sayfaya dön");
                    }
                } else if (up) {
                    if (okDown && !okLong) click();
                    okDown = false;
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (up) setTheaterOn(0, "Video tam ekran · OK: duraklat · Geri: sayfaya dön");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (down && e.getRepeatCount() == 0) runJs(web, "window.__xtv&&__xtv.toggle()");
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:   case KeyEvent.KEYCODE_CHANNEL_UP:
                if (down) wheel(6); return true;
            case KeyEvent.KEYCODE_PAGE_DOWN: case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (down) wheel(-6); return true;
            default: return super.dispatchKeyEvent(e);
        }
    }

    /**
     * With the player open, Back ends the watch when the player belongs to the target (or to a
     * direct m3u8 or an unknown page) and otherwise returns to the page it came from. Outside the
     * player it leaves theater, then goes back in history, then finishes.
     */
    private void goBackOrExit() {
        if (playerShowing) {
            // Oynatıcı izlenmek istenen yayının kendisiyse izleme biter; başka bir sayfadan
            // açıldıysa o sayfaya dönülür.
            boolean home = playerPageUrl == null || LinkUtil.isM3u8(playerPageUrl)
                           || sameTarget(playerPageUrl, targetUrl);
            if (watchMode && home) finish();
            else closePlayer(true);
        } else if (theater) {
            setTheater(false);
        } else if (web.canGoBack()) {
            web.goBack();
        } else {
            finish();
        }
    }

    /** Aynı yayın mı? Sorgu/parça ve sondaki / atılır; /status/ sonrası aynıysa da aynı sayılır. */
    private static boolean sameTarget(String a, String b) {
        if (a == null || b == null) return false;
        String ca = a.replaceFirst("[?#].*$", "").replaceFirst("/$", "");
        String cb = b.replaceFirst("[?#].*$", "").replaceFirst("/$", "");
        if (ca.equalsIgnoreCase(cb)) return true;
        int ia = ca.indexOf("/status/"), ib = cb.indexOf("/status/");
        return ia > 0 && ib > 0 && ca.substring(ia).equals(cb.substring(ib));
    }

    /* ---- imleç → gerçek dokunuş ---- */

    private void moveCursor(int key, int repeat) {
        cursor.ensureCentered();
        float step = dp(Math.min(10 + repeat * 4, 46));    // basılı tutunca hızlanır
        float cx = cursor.getCx(), cy = cursor.getCy();
        float margin = dp(6);

        switch (key) {
            case KeyEvent.KEYCODE_DPAD_LEFT:  cx -= step; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: cx += step; break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (cy <= margin) { wheel(Math.min(2 + repeat / 3, 6)); return; }
                cy -= step; break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (cy >= cursor.getHeight() - 1 - margin) { wheel(-Math.min(2 + repeat / 3, 6)); return; }
                cy += step; break;
            default: break;
        }
        // After every move a hover event is sent, so the page sees the mouse over the element
        // under the cursor.
        cursor.moveTo(cx, cy);
        hover();
    }

    /**
     * Builds a one-pointer mouse event at (x, y) from SOURCE_MOUSE, adding a vertical scroll value
     * only when axis is non-zero; the caller must recycle it.
     */
    private MotionEvent mouseEvent(int action, float x, float y, float axis) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties() };
        pp[0].id = 0; pp[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords() };
        pc[0].x = x; pc[0].y = y; pc[0].pressure = 1; pc[0].size = 1;
        if (axis != 0) pc[0].setAxisValue(MotionEvent.AXIS_VSCROLL, axis);
        return MotionEvent.obtain(t, t, action, 1, pp, pc, 0, 0, 1, 1, 0, 0,
            InputDevice.SOURCE_MOUSE, 0);
    }

    /**
     * Positive axis scrolls up. A negative cursor x falls back to the WebView's centre. If the
     * WebView does not handle the scroll event, it scrolls by -axis × 60 dp, e.g. axis 6 moves 360
     * dp up.
     */
    private void wheel(float axis) {
        float x = cursor.getCx(), y = cursor.getCy();
        if (x < 0) { x = web.getWidth() / 2f; y = web.getHeight() / 2f; }
        MotionEvent e = mouseEvent(MotionEvent.ACTION_SCROLL, x, y, axis);
        boolean handled = web.dispatchGenericMotionEvent(e);
        e.recycle();
        if (!handled) web.scrollBy(0, (int) (-axis * dp(60)));     // olay işlenmezse düz kaydır
    }

    private void hover() {
        MotionEvent e = mouseEvent(MotionEvent.ACTION_HOVER_MOVE, cursor.getCx(), cursor.getCy(), 0);
        web.dispatchGenericMotionEvent(e);
        e.recycle();
    }

    /**
     * A tap, not a mouse click: a touch down and a touch up 60 ms later at the cursor position,
     * dispatched straight to the page WebView after it takes focus.
     */
    private void click() {
        cursor.ensureCentered();
        final float x = cursor.getCx(), y = cursor.getCy();
        cursor.flashClick();
        if (!web.hasFocus()) web.requestFocus();
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        MotionEvent up = MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0);
        up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        web.dispatchTouchEvent(down);
        web.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
