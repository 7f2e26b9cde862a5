/*
 * Checks what MainActivity opens at start for a stored TV token. A valid token loads the site with
 * the token set as a cookie and a session-ready script run. A revoked token, or one for an
 * unverified account, returns to login with its own message and clears the token. An unreachable
 * server leads to the error screen.
 */
package br.com.evrivo.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends AppHarness {
    @Test
    public void savedTokenOpensTheSiteWithItsCookieAfterARestart() throws Exception {
        String token = backend.issueToken("ana@example.com");
        ApiSession.INSTANCE.saveDeviceToken(token);
        // init runs again over the saved token, as on a restart, and route() then points whatever
        // client ApiSession now holds at the local server.
        ApiSession.INSTANCE.init(RuntimeEnvironment.getApplication());
        backend.route();

        WebView site = waitForContent(launch(), WebView.class);
        assertEquals("https://tvstream.example/", shadowOf(site).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("https://tvstream.example/").contains("evrivo_tv_token=" + token));
        assertTrue(shadowOf(site).getLastEvaluatedJavascript().contains("'evrivo-session-ready'"));
    }

    @Test
    public void sessionFailuresGoWhereOpenHomeSendsThem() throws Exception {
        String revoked = backend.issueToken("ana@example.com");
        backend.revoke(revoked);
        ApiSession.INSTANCE.saveDeviceToken(revoked);
        waitForText(launch(), "Sua sessão terminou. Entre novamente.");
        assertNull(ApiSession.INSTANCE.getDeviceToken());

        ApiSession.INSTANCE.saveDeviceToken(backend.issueToken("bia@example.com"));
        waitForText(launch(), "Confirme seu e-mail para assistir.");
        assertNull(ApiSession.INSTANCE.getDeviceToken());

        ApiSession.INSTANCE.saveDeviceToken(backend.issueToken("ana@example.com"));
        // With the server stopped, the session check fails to connect instead of getting an HTTP
        // status, and that case ends on the error screen with its retry button.
        backend.stop();
        MainActivity offline = launch();
        waitForText(offline, "Tentar novamente");
        assertEquals("error", MainActivity.Companion.getCurrentScreen(offline));
    }
}
