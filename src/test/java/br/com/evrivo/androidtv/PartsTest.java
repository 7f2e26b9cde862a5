/*
 * Checks three parts directly, without the server: SecurePrefs' encryption over a plain
 * SharedPreferences file of the same name, PersistentCookieJar's persistence and its removal of
 * auth cookies, and parseTitles' reading of absent and placeholder fields. Each value is read back
 * through a newly built instance, as it would be after a restart.
 */
package br.com.evrivo.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void securePrefsStoresEncryptedV1Values() {
        SecurePrefs prefs = new SecurePrefs(context, "teste");
        prefs.edit().putString("nome", "segredo").putLong("numero", 42L).apply();
        SharedPreferences raw = context.getSharedPreferences("teste", 0);
        String stored = raw.getString("nome", "");
        assertTrue(stored.startsWith("v1.") && !stored.contains("segredo"));

        SecurePrefs reopened = new SecurePrefs(context, "teste");
        assertEquals("segredo", reopened.getString("nome", null));
        assertEquals(42L, reopened.getLong("numero", 0L));
        // Reading a string entry as a long gives the default 7, whereas plain SharedPreferences
        // would throw ClassCastException.
        assertEquals(7L, reopened.getLong("nome", 7L));
        // A value in the v1. shape that does not decrypt reads as the caller's default, and getAll
        // leaves it out, so only the two good entries appear.
        raw.edit().putString("quebrado", "v1.AAAA.AAAA:AAAA").apply();
        assertEquals("padrão", reopened.getString("quebrado", "padrão"));
        assertEquals(Map.of("nome", "segredo", "numero", 42L), reopened.getAll());

        // Putting null removes the key from the underlying file instead of storing an encrypted
        // null.
        reopened.edit().putString("nome", null).apply();
        assertFalse(raw.contains("nome"));
    }

    private static List<String> names(List<Cookie> cookies) {
        return cookies.stream().map(Cookie::name).sorted().collect(Collectors.toList());
    }

    @Test
    public void cookieJarKeepsCookiesAcrossRestartsAndDropsAuthOnes() {
        HttpUrl site = HttpUrl.get("https://tvstream.example/");
        PersistentCookieJar jar = new PersistentCookieJar(context);
        jar.saveFromResponse(site, List.of(
                Cookie.parse(site, "__Secure-authjs.session-token=a; Path=/; Secure; Max-Age=3600"),
                Cookie.parse(site, "next-auth.csrf-token=b; Path=/"),
                Cookie.parse(site, "tema=escuro; Path=/; Max-Age=3600")));
        // A new jar over the same context returns all three cookies, including
        // next-auth.csrf-token, which has no expiry.
        assertEquals(List.of("__Secure-authjs.session-token", "next-auth.csrf-token", "tema"), names(new PersistentCookieJar(context).loadForRequest(site)));

        // Both auth cookies go, including the authjs one that has a Max-Age, while tema, which
        // also has a Max-Age, stays.
        jar.removeSessionCookies();
        assertEquals(List.of("tema"), names(new PersistentCookieJar(context).loadForRequest(site)));

        // Saving an existing name with Max-Age=0 deletes it from the persisted jar.
        jar.saveFromResponse(site, List.of(Cookie.parse(site, "tema=; Path=/; Max-Age=0")));
        assertEquals(List.of(), names(new PersistentCookieJar(context).loadForRequest(site)));
    }

    @Test
    public void parseTitlesReadsMissingFieldsAsNullAndSkipsNonObjects() throws Exception {
        // The blank posterUrl and the string "null" for overview both end up as null, absent year
        // and rating as null, absent genres as an empty list and absent resumeSec as 0, and the
        // bare 5 in the array is skipped.
        List titles = TvTitlesKt.parseTitles(new JSONArray("[{\"id\":\"a\",\"title\":\"A\",\"type\":\"movie\",\"posterUrl\":\" \","
                + "\"overview\":\"null\"}, 5, {\"id\":\"b\",\"title\":\"B\",\"type\":\"series\",\"year\":2020,\"rating\":8.5,"
                + "\"genres\":[\"Drama\"],\"episodeId\":\"b-1\",\"resumeSec\":30}]"));
        assertEquals(List.of(
                new TvTitle("a", "A", "movie", null, null, null, null, null, List.of(), null, 0),
                new TvTitle("b", "B", "series", null, null, null, 2020, 8.5, List.of("Drama"), "b-1", 30)), titles);
        // An unknown type string throws IllegalArgumentException instead of mapping to a default.
        assertThrows(IllegalArgumentException.class, () -> TvTitlesKt.mediaTypeOf("não é um tipo"));
    }
}
