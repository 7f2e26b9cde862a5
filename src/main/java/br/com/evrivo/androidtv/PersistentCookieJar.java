/*
 * Keeps OkHttp cookies in an in-memory map keyed by name, domain and path, and writes every change
 * through to an encrypted SecurePrefs store so cookies survive restarts. The constructor loads the
 * store once. After that, loadForRequest reads only the map, while saveFromResponse, clear and
 * removeSessionCookies update the map and the store together under the same key. Each method that
 * touches the map is synchronized on the jar, so OkHttp calls from several threads see one
 * consistent map.
 */
package br.com.evrivo.androidtv;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

final class PersistentCookieJar implements CookieJar {
    private final SecurePrefs store;

    /**
     * Insertion-ordered map from cookieKey to Cookie and the only source used for requests; the
     * store is read back only in loadCookies.
     */
    private final Map cookies;

    public PersistentCookieJar(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.store = new SecurePrefs(context, "evrivo_tv_cookies");
        this.cookies = new LinkedHashMap();
        loadCookies();
    }

    /**
     * The same name with another domain or path gets its own entry, e.g. "sid|example.com|/" and
     * "sid|example.com|/api". The key doubles as the SharedPreferences key, which is how a removal
     * in memory is paired with the same removal in the store.
     */
    private final String cookieKey(Cookie cookie) {
        return cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
    }

    /**
     * Rebuilds the map from the stored JSON and recomputes each key from the parsed cookie. Values
     * that are not strings or fail to parse are skipped silently, and cookies already expired are
     * not loaded into memory.
     */
    private final synchronized void loadCookies() {
        this.cookies.clear();
        Iterator iterator = this.store.getAll().values().iterator();
        while (iterator.hasNext()) {
            Object value = iterator.next();
            if (!(value instanceof String)) {
                continue;
            }
            String stored = (String) value;
            try {
                JSONObject json = new JSONObject(stored);
                Cookie.Builder builder = new Cookie.Builder().name(json.getString("n")).value(json.getString("v")).path(json.getString("p"));
                if (json.getBoolean("host")) {
                    builder.hostOnlyDomain(json.getString("d"));
                } else {
                    builder.domain(json.getString("d"));
                }
                if (json.getBoolean("secure")) {
                    builder.secure();
                }
                if (json.getBoolean("http")) {
                    builder.httpOnly();
                }
                // Non-persistent cookies get no expiresAt here and keep the builder's default
                // expiry.
                if (json.getBoolean("persistent")) {
                    builder.expiresAt(json.getLong("expires"));
                }
                Cookie cookie = builder.build();
                if (cookie.expiresAt() > System.currentTimeMillis()) {
                    this.cookies.put(cookieKey(cookie), cookie);
                }
            } catch (Exception unused) {
            }
        }
    }

    private static final boolean isExpired(Map.Entry entry) {
        Intrinsics.checkNotNullParameter(entry, "it");
        return ((Cookie) entry.getValue()).expiresAt() <= System.currentTimeMillis();
    }

    @Override
    public synchronized List loadForRequest(HttpUrl url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // Expired entries are pruned before matching, so they are never sent and do not stay in
        // memory.
        CollectionsKt.removeAll(this.cookies.entrySet(), obj -> {
            return isExpired((Map.Entry) obj);
        });
        Collection values = this.cookies.values();
        List destination = new ArrayList();
        Iterator iterator = values.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            // Cookie.matches applies the domain, path and secure-scheme rules against the request
            // URL.
            if (((Cookie) next).matches(url)) {
                destination.add(next);
            }
        }
        return destination;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List received) {
        // JSONObject.put declares the checked JSONException; the catch passes any throwable on
        // unchanged through sneakyThrow without a throws clause.
        try {
            Intrinsics.checkNotNullParameter(url, "url");
            Intrinsics.checkNotNullParameter(received, "received");
            Iterator iterator = received.iterator();
            while (iterator.hasNext()) {
                Cookie cookie = (Cookie) iterator.next();
                String key = cookieKey(cookie);
                // A cookie whose expiry is now or already past is treated as a deletion, so it is
                // removed from the map and the store instead of being saved.
                if (cookie.expiresAt() <= System.currentTimeMillis()) {
                    this.cookies.remove(key);
                    this.store.edit().remove(key).apply();
                } else {
                    this.cookies.put(key, cookie);
                    String json = new JSONObject().put("n", cookie.name()).put("v", cookie.value()).put("d", cookie.domain()).put("p", cookie.path()).put("host", cookie.hostOnly()).put("secure", cookie.secure()).put("http", cookie.httpOnly()).put("persistent", cookie.persistent()).put("expires", cookie.expiresAt()).toString();
                    this.store.edit().putString(key, json).apply();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final synchronized void clear() {
        this.cookies.clear();
        this.store.edit().clear().apply();
    }

    // Drops the auth.js / next-auth cookies from memory and storage.
    public final synchronized void removeSessionCookies() {
        // Matches are collected into a separate map first, because removing from cookies while
        // iterating its entry set would throw ConcurrentModificationException. The name check
        // ignores case, so "AuthJS.session" and "next-auth.csrf-token" both match.
        Map authCookies = new LinkedHashMap();
        for (Map.Entry entry : (Set<Map.Entry>) this.cookies.entrySet()) {
            Cookie cookie = (Cookie) entry.getValue();
            String name = cookie.name();
            if (StringsKt.contains(name, "authjs", true) || StringsKt.contains(name, "next-auth", true)) {
                authCookies.put(entry.getKey(), entry.getValue());
            }
        }
        for (String key : (List<String>) CollectionsKt.toList(authCookies.keySet())) {
            this.cookies.remove(key);
            this.store.edit().remove(key).apply();
        }
    }

    // Rethrows checked exceptions unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
