/*
 * Keeps the app's persisted state in one private preferences file: the endpoint link and the last
 * good calendar and weather responses as raw JSON strings. Both fetch methods go through get,
 * which checks the HTTP status, parses the body and requires a probe key before overwriting the
 * cache. A bad response therefore never replaces a good one. The network calls block and must run
 * off the main thread; the cached readers return null for both a missing and an unparseable entry.
 */
package com.landeren.calendarwidget;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Remembers the link and the last fetched responses, so both widgets can be drawn
 *  without the network. */
final class Store {

    static final String APP_URL = "https://calendar.example/";

    /**
     * The calendar and weather caches live under separate keys, so one fetch failing leaves the
     * other's data intact.
     */
    private static final String PREFS = "widget", KEY_LINK = "link", KEY_DATA = "data";
    private static final String KEY_WEATHER = "weather";

    private Store() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The endpoint URL the user pasted in setup, or null before setup. */
    static String link(Context context) {
        return prefs(context).getString(KEY_LINK, null);
    }

    static void setLink(Context context, String url) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // an immediate link() call returns the new value.
        prefs(context).edit().putString(KEY_LINK, url).apply();
    }

    /** The last calendar data fetched, or null before the first fetch. */
    static JSONObject cached(Context context) {
        try {
            String json = prefs(context).getString(KEY_DATA, null);
            // A stored string that no longer parses is treated like no data at all.
            return json == null ? null : new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /** Accepts only URLs shaped like a widget endpoint with a token. */
    static boolean looksLikeLink(String url) {
        // matches needs the whole string to fit, so anything after the token fails; the token must
        // be 20 or more letters, digits, underscores or hyphens.
        return url != null && url.matches(
                "https://[\\w.-]+/functions/v1/widget\\?token=[\\w-]{20,}");
    }

    /** Fetch fresh calendar data. Caches it on success; throws with a short reason otherwise. */
    static JSONObject fetch(Context context, String endpoint) throws Exception {
        return get(context, endpoint, KEY_DATA, "days");
    }

    /** Fetch the weather card. Same rules: cached on success, the reason on failure. */
    static JSONObject fetchWeather(Context context, String endpoint) throws Exception {
        // The saved link already carries a ?token= query, so the view parameter is joined with &.
        return get(context, endpoint + "&view=weather", KEY_WEATHER, "day");
    }

    /** Last weather read, or null before the first one. */
    static JSONObject cachedWeather(Context context) {
        try {
            String json = prefs(context).getString(KEY_WEATHER, null);
            return json == null ? null : new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject get(Context context, String endpoint, String key, String probe) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int code = connection.getResponseCode();
            // The exact message not_found is what callers compare against to tell a dead link from
            // other failures.
            if (code == 404) throw new IllegalStateException("not_found");
            if (code != 200) throw new IllegalStateException("http " + code);
            String body = read(connection.getInputStream());
            JSONObject parsed = new JSONObject(body);
            // probe is days for the calendar and day for weather; a 200 body missing it is
            // rejected and the cache kept.
            if (!parsed.has(probe)) throw new IllegalStateException("bad data");
            // The old response is overwritten only once a fetch has proven itself.
            prefs(context).edit().putString(key, body).apply();
            return parsed;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            // Bytes are collected whole and decoded once, so a UTF-8 character split across two
            // reads still decodes correctly.
            for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
