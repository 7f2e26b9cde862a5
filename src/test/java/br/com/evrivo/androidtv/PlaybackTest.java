/*
 * Starts playback through the same EvriVoTv JavaScript object that the site calls on the WebView.
 * It then checks the video URL, the start position, the current screen and the progress events the
 * server records. openHome saves a new token and waits for the WebView, so each test begins on
 * home; events() reduces the recorded reports to their eventType values in arrival order. End and
 * error are triggered by calling the VideoView's registered listeners directly, because
 * Robolectric plays no media.
 */
package br.com.evrivo.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.VideoView;

import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

public class PlaybackTest extends AppHarness {
    private String token;

    private MainActivity openHome() throws Exception {
        token = backend.issueToken("ana@example.com");
        ApiSession.INSTANCE.saveDeviceToken(token);
        MainActivity activity = launch();
        waitForContent(activity, WebView.class);
        return activity;
    }

    // What the site does: EvriVoTv.play(titleId, episodeId).
    private static void play(MainActivity activity, String titleId, String episodeId) throws Exception {
        Object site = shadowOf((WebView) content(activity)).getJavascriptInterface("EvriVoTv");
        // The method is found by reflection, so a changed name or parameter list fails only at run
        // time, with NoSuchMethodException.
        site.getClass().getMethod("play", String.class, String.class).invoke(site, titleId, episodeId);
    }

    private static VideoView waitForVideo(MainActivity activity, String urlEnd) throws Exception {
        // The URL ending is checked as well as the type, so the VideoView of a previous episode is
        // not mistaken for the next one.
        Host.waitFor(() -> content(activity) instanceof VideoView && shadowOf((VideoView) content(activity)).getVideoURIString().endsWith(urlEnd));
        return (VideoView) content(activity);
    }

    private String events() {
        return backend.progressReports.stream().map(report -> report.optString("eventType")).collect(Collectors.joining(","));
    }

    @Test
    public void episodePlaysFromTheServersResumePointThatProgressMoves() throws Exception {
        MainActivity activity = openHome();
        play(activity, "serie-1", "serie-1-e2");
        VideoView video = waitForVideo(activity, "/serie-1/serie-1-e2-dub.m3u8");
        assertEquals("player", MainActivity.Companion.getCurrentScreen(activity));
        // The server reports resumeSec 0 for an episode never played, so playback starts at 0 ms.
        assertEquals(0, video.getCurrentPosition());

        // Leaving at 42 000 ms sends PLAY_STOPPED with positionSec 42. The server stores that
        // value for this user and episode and returns it as resumeSec, so the second play starts
        // at 42 × 1000 = 42 000 ms.
        video.seekTo(42_000);
        activity.onBackPressed();
        waitForContent(activity, WebView.class);
        Host.waitFor(() -> events().equals("PLAY_STARTED,PLAY_STOPPED"));
        play(activity, "serie-1", "serie-1-e2");
        assertEquals(42_000, waitForVideo(activity, "serie-1-e2-dub.m3u8").getCurrentPosition());
        // Index 2 is the PLAY_STARTED of the second play, which already carries the resumed 42 s.
        JSONObject started = backend.progressReports.get(2);
        assertEquals(42, started.getLong("positionSec"));
    }

    @Test
    public void titleAndEpisodeRulesOfPlayTitle() throws Exception {
        MainActivity activity = openHome();
        // An empty episodeId picks the first episode of the first season, serie-1-e1.
        play(activity, "serie-1", "");
        waitForVideo(activity, "serie-1-e1-dub.m3u8");
        activity.onBackPressed();
        // An episode id that the title does not list only shows a toast; the site stays as
        // content.
        play(activity, "serie-1", "nao-existe");
        Host.waitFor(() -> "Episódio não encontrado.".equals(ShadowToast.getTextOfLatestToast()));
        // em-breve has no seasons, so there is nothing to play.
        play(activity, "em-breve", "");
        Host.waitFor(() -> "Este conteúdo não possui reprodução disponível.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(content(activity) instanceof WebView);

        // After clearing the list, a whole play of the live title must add no report; the sleep
        // gives any late report time to arrive before the check.
        backend.progressReports.clear();
        play(activity, "ao-vivo", "");
        waitForVideo(activity, "ao-vivo-dub.m3u8");
        activity.onBackPressed();
        Thread.sleep(300);
        Host.waitFor(() -> content(activity) instanceof WebView);
        assertEquals("", events());
    }

    @Test
    public void endOfAnEpisodePlaysTheNextThenTheSiteComesBack() throws Exception {
        MainActivity activity = openHome();
        play(activity, "serie-1", "serie-1-e2");
        VideoView video = waitForVideo(activity, "serie-1-e2-dub.m3u8");
        // serie-1 has seasons {e1, e2} and {e3}, so the end of e2 crosses into the next season.
        // The end of e3, the last episode, returns to the site, and each end is reported as
        // PLAY_ENDED.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        VideoView next = waitForVideo(activity, "serie-1-e3-dub.m3u8");
        shadowOf(next).getOnCompletionListener().onCompletion(null);
        waitForContent(activity, WebView.class);
        Host.waitFor(() -> events().equals("PLAY_STARTED,PLAY_ENDED,PLAY_STARTED,PLAY_ENDED"));
    }

    @Test
    public void audioKeySwitchesToSubtitledInTheSameSession() throws Exception {
        MainActivity activity = openHome();
        play(activity, "filme-1", "");
        VideoView dubbed = waitForVideo(activity, "filme-1-dub.m3u8");
        dubbed.seekTo(10_000);
        // The audio-track key reopens the same episode with audio=leg at the current 10 000 ms. No
        // new PLAY_STARTED is sent, and the stop shares the first start's playbackSessionId.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK));
        assertEquals(10_000, waitForVideo(activity, "filme-1-leg.m3u8").getCurrentPosition());
        assertTrue(backend.requests.stream().anyMatch(request -> request.endsWith("&audio=leg")));

        activity.onBackPressed();
        Host.waitFor(() -> events().equals("PLAY_STARTED,PLAY_STOPPED"));
        assertEquals(backend.progressReports.get(0).getString("playbackSessionId"), backend.progressReports.get(1).getString("playbackSessionId"));
    }

    @Test
    public void playerErrorChecksTheSession() throws Exception {
        // After a player error the app asks the server about the session. A revoked token gives
        // the ended-session message, a valid token gives the connection message, and an
        // unreachable server also gives the connection message while keeping the saved token.
        MainActivity revoked = openHome();
        play(revoked, "filme-1", "");
        VideoView video = waitForVideo(revoked, "filme-1-dub.m3u8");
        backend.revoke(token);
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        waitForText(revoked, "A sessão da TV foi encerrada. Entre novamente.");

        MainActivity dropped = openHome();
        play(dropped, "filme-1", "");
        shadowOf(waitForVideo(dropped, "filme-1-dub.m3u8")).getOnErrorListener().onError(null, 1, 0);
        waitForText(dropped, "A reprodução foi interrompida. Confira sua conexão e tente novamente.");

        MainActivity offline = openHome();
        play(offline, "filme-1", "");
        VideoView stalled = waitForVideo(offline, "filme-1-dub.m3u8");
        backend.stop();
        shadowOf(stalled).getOnErrorListener().onError(null, 1, 0);
        waitForText(offline, "A reprodução foi interrompida. Confira sua conexão e tente novamente.");
        assertEquals(token, ApiSession.INSTANCE.getDeviceToken());
    }
}
