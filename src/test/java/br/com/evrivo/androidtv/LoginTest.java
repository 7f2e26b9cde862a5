/*
 * Drives the login screen against the local server. It covers password login and its failure
 * messages, and the device-code flow, in which the server approves, denies or expires the code
 * shown on screen. statusPolls counts the status requests the server logged, so a test can show
 * that polling runs while login is up and stops once home opens.
 */
package br.com.evrivo.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;

import stubs.Host;

public class LoginTest extends AppHarness {
    private long statusPolls() {
        return backend.requests.stream().filter(request -> request.contains("/api/device-auth/status")).count();
    }

    private static String userCode(MainActivity activity) {
        String screen = Host.screenText(activity.findViewById(android.R.id.content));
        // Takes the first whitespace-separated word after the 16-character prefix, for example
        // "digite o código 3FA9C21B em" gives 3FA9C21B; callers first wait until the prefix is on
        // screen.
        return screen.substring(screen.indexOf("digite o código ") + 16).trim().split("\\s")[0];
    }

    @Test
    public void passwordLoginFromTheLoginScreenOpensHomeAndStopsPolling() throws Exception {
        MainActivity activity = launch();
        waitForText(activity, "digite o código ");
        assertEquals("login", MainActivity.Companion.getCurrentScreen(activity));
        Host.waitFor(() -> statusPolls() > 0);

        login(activity, "ana@example.com", "senha123");
        waitForContent(activity, WebView.class);
        assertNotNull(ApiSession.INSTANCE.getDeviceToken());
        // None of the decrypted stored cookie entries mentions authjs, so the cookies from the
        // password login are not kept in the persisted jar.
        assertFalse(new SecurePrefs(activity, "evrivo_tv_cookies").getAll().toString().contains("authjs"));
        long polls = statusPolls();
        // Advancing the main looper by 30 s would run any poll that is still scheduled; the short
        // sleep lets a request already in flight reach the server log before the counts are
        // compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        assertEquals(polls, statusPolls());
    }

    @Test
    public void loginFailuresEndInTheStatusText() throws Exception {
        MainActivity activity = launch();
        login(activity, "ana@example.com", "errada");
        waitForText(activity, "E-mail ou senha inválidos.");
        login(activity, "bia@example.com", "senha123");
        waitForText(activity, "Confirme seu e-mail antes de assistir.");
        login(activity, "", "");
        waitForText(activity, "E-mail ou senha inválidos.");
        assertNull(ApiSession.INSTANCE.getDeviceToken());
        assertEquals("login", MainActivity.Companion.getCurrentScreen(activity));
    }

    @Test
    public void approvedCodeConnectsTheTvThenOpensHome() throws Exception {
        MainActivity activity = launch();
        waitForText(activity, "digite o código ");
        backend.approve(userCode(activity), "ana@example.com");
        waitForText(activity, "✓ TV CONECTADA");
        waitForContent(activity, WebView.class);
        assertNotNull(ApiSession.INSTANCE.getDeviceToken());
    }

    @Test
    public void deniedOrExpiredCodeEndsTheLinking() throws Exception {
        MainActivity denied = launch();
        waitForText(denied, "digite o código ");
        backend.deny(userCode(denied));
        waitForText(denied, "VÍNCULO CANCELADO");

        // With a lifetime of 0, the new code is already past expiresAt at the first status poll,
        // so the server marks it EXPIRED.
        backend.codeLifetimeSec = 0;
        MainActivity expired = launch();
        waitForText(expired, "CÓDIGO EXPIRADO · REABRA O LOGIN");
        assertNull(ApiSession.INSTANCE.getDeviceToken());
    }
}
