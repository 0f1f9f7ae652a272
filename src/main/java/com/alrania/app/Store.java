/*
 * Keeps app state in one private SharedPreferences file: history and favorites as JSON string
 * arrays, a pending TV action with its timestamp, a player flag, and a playlist as a JSON array of
 * url/name objects. Each list change reads the whole list, edits it in memory and writes it back.
 * The list methods are static synchronized on Store, so read-modify-write steps from different
 * threads do not interleave. Unreadable stored JSON gives an empty list, or the entries parsed
 * before the failure.
 */
package com.alrania.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local state: history, favorites, pending TV action, playlist. */
public final class Store {
    private static final String PREFS = "alrania";
    /**
     * History keeps the newest 25 links.
     */
    private static final int MAX_HISTORY = 25;
    /** Maximum number of playlist items. */
    public static final int MAX_PLAYLIST = 9;

    public static final class Item {
        public final String url;
        public final String name;   // empty = derive a label from the link

        /**
         * A null name is stored as "" so label() can test isEmpty.
         */
        Item(String url, String name) {
            this.url = url;
            this.name = name == null ? "" : name;
        }

        /** The name to show for this item, falling back to the link itself. */
        public String label() {
            return name.isEmpty() ? LinkUtil.shortLabel(url) : name;
        }
    }

    private Store() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]", giving an empty list. A parse failure returns the entries read
     * so far, none if the string itself fails.
     */
    private static synchronized List<String> list(Context c, String key) {
        List<String> out = new ArrayList<String>();
        try {
            JSONArray arr = new JSONArray(sp(c).getString(key, "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
        } catch (Exception ignored) {}
        return out;
    }

    private static synchronized void save(Context c, String key, List<String> items) {
        JSONArray arr = new JSONArray();
        for (String s : items) arr.put(s);
        // apply updates the in-memory preferences at once, so the next read sees the new list, and
        // writes to disk later.
        sp(c).edit().putString(key, arr.toString()).apply();
    }

    public static List<String> history(Context c) { return list(c, "history"); }
    public static List<String> favorites(Context c) { return list(c, "favs"); }

    public static synchronized void addHistory(Context c, String url) {
        List<String> h = history(c);
        // Removing before inserting moves a repeat to the top instead of duplicating it. For
        // example, [a,b,c] plus b becomes [b,a,c], and a 26th entry falls off the end.
        h.remove(url);
        h.add(0, url);
        while (h.size() > MAX_HISTORY) h.remove(h.size() - 1);
        save(c, "history", h);
    }

    public static synchronized void removeHistory(Context c, String url) {
        List<String> h = history(c);
        h.remove(url);
        save(c, "history", h);
    }

    public static synchronized void addFavorite(Context c, String url) {
        List<String> f = favorites(c);
        // A favorite is appended only when absent, so favorites keep insertion order without
        // duplicates.
        if (!f.contains(url)) f.add(url);
        save(c, "favs", f);
    }

    public static synchronized void removeFavorite(Context c, String url) {
        List<String> f = favorites(c);
        f.remove(url);
        save(c, "favs", f);
    }

    public static boolean isFavorite(Context c, String url) {
        return favorites(c).contains(url);
    }

    // --- pending TV action: taken once, valid for ten minutes ---
    public static void setPending(Context c, String json) {
        sp(c).edit().putString("pending", json)
                .putLong("pendingAt", System.currentTimeMillis()).apply();
    }

    public static String takePending(Context c) {
        SharedPreferences p = sp(c);
        String v = p.getString("pending", null);
        long at = p.getLong("pendingAt", 0L);
        // The value is removed before the checks, so it can be taken at most once, even when
        // expired or when no timestamp was stored.
        p.edit().remove("pending").remove("pendingAt").apply();
        if (v == null) return null;
        // 600000 ms. For example, a value set 11 minutes ago gives 660000 > 600000, so null is
        // returned, and the value is already erased.
        if (System.currentTimeMillis() - at > 10 * 60 * 1000L) return null;
        return v;
    }

    public static void clearPending(Context c) {
        sp(c).edit().remove("pending").remove("pendingAt").apply();
    }

    // --- player prefs ---
    public static boolean cleanPlayer(Context c) {
        // Defaults to true when never set.
        return sp(c).getBoolean("cleanPlayer", true);
    }

    public static void setCleanPlayer(Context c, boolean on) {
        sp(c).edit().putBoolean("cleanPlayer", on).apply();
    }

    // --- playlist, in order ---
    public static synchronized List<Item> playlist(Context c) {
        List<Item> out = new ArrayList<Item>();
        try {
            JSONArray arr = new JSONArray(sp(c).getString("playlist", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // url is required and name optional. A malformed element stops the loop, keeping
                // earlier items.
                out.add(new Item(o.getString("url"), o.optString("name", "")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static synchronized void savePlaylist(Context c, List<Item> items) {
        JSONArray arr = new JSONArray();
        for (Item it : items) {
            try {
                arr.put(new JSONObject().put("url", it.url).put("name", it.name));
            } catch (Exception ignored) {}
        }
        sp(c).edit().putString("playlist", arr.toString()).apply();
    }

    public static synchronized int indexInPlaylist(Context c, String url) {
        List<Item> lst = playlist(c);
        for (int i = 0; i < lst.size(); i++) if (lst.get(i).url.equals(url)) return i;
        return -1;
    }

    /** Appends, skipping duplicates and stopping at the cap. Returns how many were added. */
    public static synchronized int addToPlaylist(Context c, List<String> urls, String name) {
        List<Item> cur = playlist(c);
        int added = 0;
        for (String u : urls) {
            if (cur.size() >= MAX_PLAYLIST) break;
            boolean dup = false;
            for (Item it : cur) if (it.url.equals(u)) dup = true;
            if (!dup) {
                // The name applies only when adding a single link;
                // otherwise labels are derived from the URLs.
                cur.add(new Item(u, urls.size() == 1 ? name : ""));
                added++;
            }
        }
        savePlaylist(c, cur);
        return added;
    }

    public static synchronized void removeFromPlaylist(Context c, int index) {
        List<Item> cur = playlist(c);
        // An out-of-range index leaves storage untouched.
        if (index >= 0 && index < cur.size()) {
            cur.remove(index);
            savePlaylist(c, cur);
        }
    }

    /**
     * Swaps two items, not a shift: delta -1 moves an item up and +1 moves it down, but [a,b,c]
     * with move(0,2) becomes [c,b,a]. Either end out of range means no change.
     */
    public static synchronized void movePlaylist(Context c, int index, int delta) {
        List<Item> cur = playlist(c);
        int to = index + delta;
        if (index < 0 || to < 0 || index >= cur.size() || to >= cur.size()) return;
        Item tmp = cur.get(index);
        cur.set(index, cur.get(to));
        cur.set(to, tmp);
        savePlaylist(c, cur);
    }

    public static synchronized void renamePlaylist(Context c, int index, String name) {
        List<Item> cur = playlist(c);
        if (index < 0 || index >= cur.size()) return;
        // The name is trimmed and cut to 40 characters. An empty result makes label() fall back to
        // the link, and a new Item is built because the fields are final.
        String n = name == null ? "" : name.trim();
        if (n.length() > 40) n = n.substring(0, 40);
        cur.set(index, new Item(cur.get(index).url, n));
        savePlaylist(c, cur);
    }

    public static synchronized void clearPlaylist(Context c) {
        // Writes an empty array rather than removing the key.
        savePlaylist(c, new ArrayList<Item>());
    }
}
