/*
 * Runs a TV app that shows a web catalogue in a WebView and plays its videos in a native
 * VideoPlayer. Startup goes through showLoginPrompt: with a saved device token it goes straight to
 * home; otherwise it offers e-mail and password login alongside a device-code pairing that is
 * polled on pollHandler. Opening home checks the session, puts the token in a cookie and loads the
 * site. The page then calls EvriVoTv.play, which fetches the title, flattens its episodes and
 * starts the player. Playing state is shared by the key, back and end handlers, and progress is
 * posted on start, every 30 seconds, on stop and at the end.
 */
package br.com.evrivo.androidtv

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and the Main dispatcher
     * lets coroutines touch views directly; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Carries the device-code poll runnables; removeCallbacksAndMessages(null) on it drops every
     * pending poll at once.
     */
    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * Set to "login", "home", "error" or "player"; reopenLoginIfPending and the companion accessor
     * read it.
     */
    private var currentScreen = ""
    private var webView: WebView? = null
    /**
     * Becomes true when the site URL is first requested, so later openSite calls only re-attach
     * the existing page.
     */
    private var isSiteReady = false
    private var overlay: View? = null
    private var deviceCode: String? = null
    private var player: VideoPlayer? = null
    /**
     * Created in playEpisode when progress is not skipped and sent with every later progress
     * payload.
     */
    private var playbackSessionId: String? = null
    private var playingTitle: TvTitle? = null
    private var playingEpisode: JSONObject? = null
    /**
     * The flattened episode list and position in it, used by onPlaybackEnded to advance.
     */
    private var playingEpisodes = JSONArray()
    private var playingIndex = 0
    /**
     * When true, no progress is reported anywhere.
     */
    private var playingLive = false
    /**
     * Toggled by the audio key and reset to false whenever a new episode starts from playEpisodes.
     */
    private var audioLeg = false

    /** What the site calls: EvriVoTv.play(titleId, episodeId). */
    private inner class SiteBridge {
        /**
         * Page JavaScript calls this on a WebView thread, not the UI thread, which is why the body
         * goes through runOnUiThread before touching views.
         */
        @JavascriptInterface
        fun play(titleId: String, episodeId: String) {
            runOnUiThread {
                dismissOverlay()
                val loading = TextView(this@MainActivity).apply {
                    text = "Carregando…"
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    // 0xCC alpha gives a semi-transparent black cover over the site.
                    setBackgroundColor(0xCC000000.toInt())
                }
                addContentView(loading, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                overlay = loading
                // The overlay stays until startPlayerFromWeb or an error path calls
                // dismissOverlay.
                scope.launch { playTitle(titleId, episodeId) }
            }
        }
    }

    private class PerfConsoleClient : WebChromeClient() {
        override fun onConsoleMessage(message: ConsoleMessage): Boolean {
            // Only lines with either perf marker reach logcat; returning true for every message
            // tells the WebView each one was handled.
            if (message.message().contains("LITORAL_PERF") || message.message().contains("LITORAL_TV_PERF")) {
                Log.i("LITORAL_PERF", message.message())
            }
            return true
        }
    }

    private suspend fun playTitle(titleId: String, episodeId: String) {
        try {
            val json = ApiSession.request("/api/mobile/title?id=${URLEncoder.encode(titleId, "UTF-8")}")
            val title = parseTitleOf(json)
            val episodes = flattenEpisodesOf(json)
            // Failing early here keeps getJSONObject(index) in playEpisodes from throwing on an
            // empty list.
            if (episodes.length() == 0) throw IllegalStateException("Este conteúdo não possui reprodução disponível.")
            val index = if (episodeId.isBlank()) 0 else indexOfEpisodeFrom(episodes, episodeId)
            // An unknown id gives -1, optJSONObject(-1) is null and the check fails: with episodes
            // [a, b] and id "c" the error "Episódio não encontrado." is thrown.
            if (episodeId.isNotBlank() && episodes.optJSONObject(index)?.optString("id") != episodeId) throw IllegalStateException("Episódio não encontrado.")
            playEpisodes(title, episodes, index, title.type == "live")
        } catch (error: Exception) {
            // Errors at this stage leave the site on screen with a toast, while playEpisode errors
            // switch to the error screen.
            dismissOverlay()
            showToastFrom(error.message ?: "Não foi possível iniciar a reprodução")
        }
    }

    private suspend fun expireSession(player: VideoPlayer) {
        // Probes the session to tell a network drop from a revoked session: success or a connection
        // failure means the token may still work, while any other failure clears the token,
        // releases the player and asks for login.
        try {
            ApiSession.request("/api/mobile/session")
            showError("A reprodução foi interrompida. Confira sua conexão e tente novamente.")
        } catch (error: Exception) {
            if (error is IOException) return showError("A reprodução foi interrompida. Confira sua conexão e tente novamente.")
            // The player is released directly rather than through releasePlayer, so no progress
            // POST is launched after the token is cleared.
            ApiSession.saveDeviceToken(null)
            player.release()
            setPlayer(null)
            showLoginPrompt("A sessão da TV foi encerrada. Entre novamente.")
        }
    }

    private suspend fun playEpisode(title: TvTitle, episode: JSONObject, audioLeg: Boolean, skipProgress: Boolean) {
        try {
            // The audio flag is appended only when audioLeg is true.
            val playbackPath = "titleId=${URLEncoder.encode(title.id, "UTF-8")}&episodeId=${URLEncoder.encode(episode.getString("id"), "UTF-8")}${if (audioLeg) "&audio=leg" else ""}"
            val playback = ApiSession.request("/api/mobile/playback?$playbackPath")
            val url = playback.getString("url")
            // Skipped for live titles and for audio switches, which keep the earlier session id
            // and the resume position already stored on the episode.
            if (!skipProgress) {
                val sessionId = UUID.randomUUID().toString()
                val progress = JSONObject()
                    .put("titleId", title.id)
                    .put("episodeId", episode.optString("id"))
                    .put("positionSec", episode.optLong("resumeSec", 0))
                    .put("durationSec", 0)
                    .put("eventType", "PLAY_STARTED")
                    .put("playbackSessionId", sessionId)
                val response = ApiSession.request(path = "/api/progress", method = "POST", body = progress)
                // A position returned by the server overrides the stored resume point, for example
                // 754 makes the player start at 754000 ms; without it the old value stays.
                episode.put("resumeSec", response.optLong("positionSec", episode.optLong("resumeSec", 0)))
                // The id is stored only after the POST succeeds; a failure jumps to showError
                // instead.
                setPlaybackSessionId(sessionId)
            }
            startPlayerFromWeb(url, playback.optString("mimeType"), title, episode)
        } catch (error: Exception) {
            showError(error.message ?: "Não foi possível iniciar a reprodução")
        }
    }

    private suspend fun reportProgress(payload: JSONObject) {
        // runCatching swallows any failure, so a lost report never stops playback or ends the
        // 30-second loop.
        runCatching {
            ApiSession.request(path = "/api/progress", method = "POST", body = payload)
        }
    }

    private suspend fun loginWith(identifier: EditText, password: EditText, status: TextView) {
        try {
            // The identifier is trimmed but the password is sent exactly as typed.
            val result = ApiSession.login(identifier.text.toString().trim(), password.text.toString())
            setDeviceCode(null)
            // Password login abandons pairing: the code is cleared and pending polls are removed
            // so they cannot fire later.
            pollHandler.removeCallbacksAndMessages(null)
            showHome(result)
        } catch (error: Exception) { status.text = error.message ?: "Falha no login" }
    }

    /**
     * Runs one poll round: DENIED, APPROVED and EXPIRED remove the check runnable and return,
     * while any other status or a failed request reschedules it after delayMs.
     */
    internal suspend fun pollDeviceAuth(deviceCode: String, status: TextView, check: Runnable, delayMs: Long) {
        try {
            val result = ApiSession.request("/api/device-auth/status", "POST", JSONObject().put("deviceCode", deviceCode), false)
            when (result.optString("status")) {
                "DENIED" -> return status.run {
                    pollHandler.removeCallbacks(check)
                    text = "VÍNCULO CANCELADO"
                }
                "APPROVED" -> {
                    // The saved token makes the delayed showLoginPrompt skip the form and go home.
                    ApiSession.saveDeviceToken(result.getString("accessToken"))
                setDeviceCode(null)
                status.text = "✓ TV CONECTADA"
                status.setTextColor(0xFF18C8FF.toInt())
                // Grows to 1.12 over 250 ms, then pulseView shrinks it back over 220 ms.
                status.animate().scaleX(1.12f).scaleY(1.12f).setDuration(250).withEndAction {
                    pulseView(status)
                }.start()
                pollHandler.removeCallbacks(check)
                // Posted on a fresh main-looper handler, so clearing pollHandler does not drop
                // this step.
                Handler(Looper.getMainLooper()).postDelayed({ reopenLoginIfPending() }, 650)
                    return
                }
                "EXPIRED" -> return status.run {
                    pollHandler.removeCallbacks(check)
                    text = "CÓDIGO EXPIRADO · REABRA O LOGIN"
                }
            }
        } catch (error: Exception) {
            // Mantém polling em falhas temporárias de rede/servidor.
        }
        // Reached only for pending or unknown statuses and for caught failures.
        pollHandler.postDelayed(check, delayMs)
    }

    private fun pulseView(view: TextView) {
        view.animate().scaleX(1f).scaleY(1f).setDuration(220).start()
    }

    private fun reopenLoginIfPending() {
        // Does nothing if the user has already left the login screen, for example through password
        // login.
        if (currentScreen == "login") showLoginPrompt()
    }

    private suspend fun openHome(session: JSONObject? = null, startMs: Long) {
        try {
            // A session object from login skips this request.
            val me = session ?: ApiSession.request(path = "/api/mobile/session", perfLabel = "HOME_SESSION")
            if (!me.optBoolean("emailVerified")) {
                // The token must be cleared first, otherwise showLoginPrompt would see it and
                // bounce straight back to home.
                ApiSession.saveDeviceToken(null)
                showLoginPrompt("Confirme seu e-mail para assistir.")
                return
            }
            // setCookiesAndRun runs the block right after setting the cookie, so the site request
            // that follows carries the token.
            setCookiesAndRun { postSessionReady() }
            Log.i("LITORAL_PERF", "NAV_HOME_MS=${SystemClock.elapsedRealtime() - startMs} HOME_FIRST_RENDER_MS=${SystemClock.elapsedRealtime() - startMs}")
        } catch (error: Exception) {
            // Classifies by message text: "401" or "revog" (any case) clears the token and asks
            // for login; anything else shows the retry screen.
            if (error.message?.contains("401") == true || error.message?.contains("revog", true) == true) {
                ApiSession.saveDeviceToken(null)
                showLoginPrompt("Sua sessão terminou. Entre novamente.")
            } else {
                showError(error.message ?: "Não foi possível abrir o catálogo")
            }
        }
    }

    private fun postSessionReady() {
        runOnUiThread { markSessionReady() }
    }

    private fun markSessionReady() {
        // Loads the URL only on the first call, then dispatches the event so an already-open page
        // can react to the new session.
        openSite(!isSiteReady)
        webView?.let { runJsOn(it, "window.dispatchEvent(new Event('evrivo-session-ready'))") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Either builds the login screen or, with a saved token, goes straight to home.
        showLoginPrompt()
    }

    override fun onDestroy() {
        // Polls are removed and coroutines cancelled before the player is released, so no queued
        // step touches a released activity.
        pollHandler.removeCallbacksAndMessages(null)
        scope.cancel()
        player?.release()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Without a player Back keeps its normal behaviour; during playback it reports the stop
        // and returns to the page without reloading.
        if (player == null) return super.onBackPressed()
        releasePlayer("PLAY_STOPPED")
        openSite(false)
    }

    // The audio key switches between dubbed and subtitled, from the current position, in the same
    // playback session.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val current = player
        val title = playingTitle
        val episode = playingEpisode
        // Other keys, or no active playback, go to default handling.
        if (keyCode != KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK || current == null || title == null || episode == null) return super.onKeyDown(keyCode, event)
        audioLeg = !audioLeg
        // Stored in whole seconds: 125400 ms becomes 125, so the new player restarts at 125000 ms.
        episode.put("resumeSec", current.positionMs / 1000)
        // skipProgress means no new PLAY_STARTED event and no new session id.
        scope.launch { playEpisode(title, episode, audioLeg, skipProgress = true) }
        return true
    }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Padding values are pixels.
        setPadding(96, 48, 96, 48)
        views.forEach { addView(it) }
    }

    // With a saved device token the login is skipped and home opens.
    private fun showLoginPrompt(message: String? = null) {
        if (!ApiSession.deviceToken.isNullOrBlank()) return showHome()
        currentScreen = "login"
        // Clears polls from an earlier login screen so two loops never update different status
        // views.
        pollHandler.removeCallbacksAndMessages(null)
        val status = TextView(this).apply { text = message.orEmpty() }
        val identifier = EditText(this).apply { hint = "E-mail" }
        val password = EditText(this).apply {
            hint = "Senha"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val enter = Button(this).apply {
            text = "Entrar"
            setOnClickListener { scope.launch { loginWith(identifier, password, status) } }
        }
        val code = TextView(this).apply { text = "Gerando código para conectar a TV…" }
        val codeStatus = TextView(this)
        setContentView(column(status, identifier, password, enter, code, codeStatus))
        // Pairing starts alongside the form, so either path can finish the login.
        scope.launch { startDeviceAuth(code, codeStatus) }
    }

    private suspend fun startDeviceAuth(code: TextView, status: TextView) {
        try {
            // getString throws if deviceCode, verificationUrl or userCode is missing, which lands
            // in the catch message.
            val start = ApiSession.request("/api/device-auth/start", "POST", null, false)
            val deviceCode = start.getString("deviceCode")
            code.text = "Acesse ${start.getString("verificationUrl")} e digite o código ${start.getString("userCode")}"
            setDeviceCode(deviceCode)
            // expiresIn defaults to 600 s and interval to 5 s; with expiresIn 300 and interval 3
            // the deadline is now plus 300000 ms and polls are 3000 ms apart.
            val expiresAt = System.currentTimeMillis() + start.optLong("expiresIn", 600) * 1000
            pollHandler.post(ExpiryCheck(this, expiresAt, status, deviceCode, start.optLong("interval", 5) * 1000))
        } catch (error: Exception) {
            code.text = "Não foi possível gerar o código da TV. Entre com e-mail e senha."
        }
    }

    private fun setDeviceCode(code: String?) {
        deviceCode = code
    }

    private fun showHome(session: JSONObject? = null) {
        // Set before the async session check, so reopenLoginIfPending stays quiet while it runs.
        currentScreen = "home"
        scope.launch { openHome(session, SystemClock.elapsedRealtime()) }
    }

    // The site reads the device token from its cookie.
    private fun setCookiesAndRun(block: () -> Unit) {
        // The value is the saved token or empty, and the secure attribute limits the cookie to
        // https requests.
        CookieManager.getInstance().setCookie("https://tvstream.example", "evrivo_tv_token=${ApiSession.deviceToken.orEmpty()}; path=/; secure")
        block()
    }

    private fun openSite(load: Boolean) {
        // The WebView is built once and reused, with the bridge registered under the name the site
        // calls.
        val view = webView ?: WebView(this).also {
            it.settings.javaScriptEnabled = true
            it.settings.domStorageEnabled = true
            it.webViewClient = WebViewClient()
            it.webChromeClient = PerfConsoleClient()
            it.addJavascriptInterface(SiteBridge(), "EvriVoTv")
            webView = it
        }
        if (load) {
            view.loadUrl("https://tvstream.example/")
            isSiteReady = true
        }
        currentScreen = "home"
        setContentView(view)
    }

    private fun runJsOn(view: WebView, js: String) {
        view.evaluateJavascript(js, null)
    }

    private fun showError(message: String) {
        // Releases any player, reporting a stop, before replacing the content; retry goes back
        // through showHome and its session check.
        releasePlayer("PLAY_STOPPED")
        dismissOverlay()
        currentScreen = "error"
        val label = TextView(this).apply { text = message }
        val retry = Button(this).apply {
            text = "Tentar novamente"
            setOnClickListener { showHome() }
        }
        setContentView(column(label, retry))
    }

    private fun showToastFrom(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun dismissOverlay() {
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
    }

    private fun parseTitleOf(json: JSONObject): TvTitle =
        TvTitlesKt.parseTitles(JSONArray().put(json.getJSONObject("title"))).first() as TvTitle

    /**
     * Keeps season order, then episode order: seasons [{episodes:[e1,e2]}, {}, {episodes:[e3]}]
     * give [e1,e2,e3]; missing seasons give an empty list.
     */
    private fun flattenEpisodesOf(json: JSONObject): JSONArray {
        val episodes = JSONArray()
        val seasons = json.optJSONArray("seasons") ?: return episodes
        for (season in 0 until seasons.length()) {
            val list = seasons.optJSONObject(season)?.optJSONArray("episodes") ?: continue
            for (episode in 0 until list.length()) list.optJSONObject(episode)?.let { episodes.put(it) }
        }
        return episodes
    }

    // -1 when no episode has the id.
    private fun indexOfEpisodeFrom(episodes: JSONArray, id: String): Int =
        (0 until episodes.length()).firstOrNull { episodes.optJSONObject(it)?.optString("id") == id } ?: -1

    // A live title reports no progress.
    private suspend fun playEpisodes(title: TvTitle, episodes: JSONArray, index: Int, live: Boolean) {
        // Stored before the request so onKeyDown and onPlaybackEnded see the current list.
        playingEpisodes = episodes
        playingIndex = index
        playingLive = live
        audioLeg = false
        playEpisode(title, episodes.getJSONObject(index), audioLeg = false, skipProgress = live)
    }

    private fun startPlayerFromWeb(url: String, mimeType: String, title: TvTitle, episode: JSONObject) {
        dismissOverlay()
        player?.release()
        // lateinit lets the second callback refer to the player being constructed.
        lateinit var next: VideoPlayer
        // resumeSec is converted to milliseconds; the first callback runs at the end of playback,
        // the second starts expireSession for this player.
        next = VideoPlayer(this, url, (episode.optLong("resumeSec", 0) * 1000).toInt(), { onPlaybackEnded() }, { scope.launch { expireSession(next) } })
        setPlayer(next)
        playingTitle = title
        playingEpisode = episode
        currentScreen = "player"
        setContentView(next.view)
        // Each player gets its own loop, which first reports 30 s after start and exits on the
        // first tick after that player is replaced or released.
        if (!playingLive) scope.launch {
            while (true) {
                delay(PROGRESS_INTERVAL_MS)
                if (player !== next) break
                reportProgress(progressOf(next, "PLAYING"))
            }
        }
    }

    private fun setPlayer(next: VideoPlayer?) {
        player = next
    }

    private fun setPlaybackSessionId(id: String) {
        playbackSessionId = id
    }

    /**
     * A negative duration is coerced to 0 before dividing, so -1 ms is reported as 0 s.
     */
    private fun progressOf(current: VideoPlayer, eventType: String) = JSONObject()
        .put("titleId", playingTitle?.id)
        .put("episodeId", playingEpisode?.optString("id"))
        .put("positionSec", current.positionMs / 1000)
        .put("durationSec", current.durationMs.coerceAtLeast(0) / 1000)
        .put("eventType", eventType)
        .put("playbackSessionId", playbackSessionId)

    // Reports where playback stopped, then releases the player.
    private fun releasePlayer(eventType: String) {
        val current = player ?: return
        // The payload is built before release so the position is read from the live player.
        if (!playingLive) progressOf(current, eventType).let { scope.launch { reportProgress(it) } }
        current.release()
        setPlayer(null)
    }

    // At the end the next episode of the list plays, else the site comes back.
    private fun onPlaybackEnded() {
        val title = playingTitle ?: return
        releasePlayer("PLAY_ENDED")
        val next = playingIndex + 1
        // With three episodes and playingIndex 2, next is 3 and not below 3, so the site returns.
        if (next < playingEpisodes.length()) scope.launch { playEpisodes(title, playingEpisodes, next, playingLive) } else openSite(false)
    }

    companion object {
        private const val PROGRESS_INTERVAL_MS = 30_000L

        /**
         * Gives code outside the class read access to the private screen name and scope.
         */
        fun getCurrentScreen(activity: MainActivity) = activity.currentScreen

        fun getScope(activity: MainActivity) = activity.scope
    }
}

/**
 * Top-level forwarder to the internal poll method.
 */
suspend fun deviceAuthPoll(deviceCode: String, activity: MainActivity, status: TextView, check: Runnable, delayMs: Long) =
    activity.pollDeviceAuth(deviceCode, status, check, delayMs)
