package com.alrania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class BrowserActivityTest {
    private static final String PAGE = "https://x.com/i/broadcasts/1zqKV";
    private static final String M3U8 = "https://prod-fastly.video.pscp.tv/live/playlist.m3u8?type=live";

    @Before public void accept() { TestUtil.acceptTerms(App.get()); }

    private static <T extends View> T child(ViewGroup root, Class<T> type, int skip) {
        for (int i = 0; i < root.getChildCount(); i++)
            if (type.isInstance(root.getChildAt(i)) && skip-- == 0) return type.cast(root.getChildAt(i));
        return null;
    }

    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test public void watchFindsStreamOpensPlayerAndCursorMoves() throws Exception {
        Intent i = new Intent(App.get(), BrowserActivity.class).setAction(BrowserActivity.ACTION_WATCH)
                .putExtra(BrowserActivity.EXTRA_URL, PAGE);
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = child(root, WebView.class, 0);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        CursorView cursor = child(root, CursorView.class, 0);
        assertEquals(View.VISIBLE, cursor.getVisibility());
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(cursor.getCx() > cursor.getWidth() / 2f);
        assertEquals(cursor.getHeight() / 2f, cursor.getCy(), 1f);

        // page.js reports a stream through the XTV interface
        Object xtv = shadowOf(web).getJavascriptInterface("XTV");
        Method found = xtv.getClass().getMethod("found", String.class);
        found.setAccessible(true);
        found.invoke(xtv, M3U8);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        WebView player = child(root, WebView.class, 1);
        assertEquals("https://xtv.local/player.html?src=" + java.net.URLEncoder.encode(M3U8, "UTF-8"),
                shadowOf(player).getLastLoadedUrl());
        assertEquals(View.GONE, cursor.getVisibility());

        // the proxy serves the player page and hls.js from the assets
        WebResourceResponse js = shadowOf(player).getWebViewClient()
                .shouldInterceptRequest(player, get("https://xtv.local/hls.min.js"));
        assertArrayEquals(Assets.read(b, "hls.min.js"), js.getData().readAllBytes());
        WebResourceResponse html = shadowOf(player).getWebViewClient()
                .shouldInterceptRequest(player, get("https://xtv.local/player.html?src=x"));
        assertTrue(new String(html.getData().readAllBytes(), "UTF-8").contains("xtvKey"));
    }

    @Test public void xLinksFromOtherAppsReachTheWatchScreen() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/someone/status/42"));
        ResolveInfo r = App.get().getPackageManager().resolveActivity(view, 0);
        assertEquals(BrowserActivity.class.getName(), r.activityInfo.name);
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, view).setup().get();
        WebView web = child((ViewGroup) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0), WebView.class, 0);
        assertEquals("https://x.com/someone/status/42", shadowOf(web).getLastLoadedUrl());
    }
}
