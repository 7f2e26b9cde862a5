package br.com.evrivo.androidtv

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.widget.EditText
import android.widget.TextView
import java.net.URLEncoder
import java.util.UUID
import l.z_2
import org.json.JSONObject

class MainActivity : Activity() {
    private class PerfConsoleClient : WebChromeClient() {
        override fun onConsoleMessage(message: ConsoleMessage): Boolean {
            if (message.message().contains("LITORAL_PERF") || message.message().contains("LITORAL_TV_PERF")) {
                Log.i("LITORAL_PERF", message.message())
            }
            // Returning true consumes every console message, so only perf-tagged lines reach
            // logcat.
            return true
        }
    }

    private suspend fun playTitle(titleId: String, episodeId: String) {
        try {
            val json = ApiSession.request("/api/mobile/title?id=${URLEncoder.encode(titleId, "UTF-8")}") as JSONObject
            val title = parseTitleOf(json)
            val episodes = flattenEpisodesOf(json)
            if (episodes.length() == 0) throw IllegalStateException("Este conteúdo não possui reprodução disponível.")
            // A blank episode id starts from the first episode.
            val index = if (episodeId.isBlank()) 0 else indexOfEpisodeFrom(episodes, episodeId)
            // indexOfEpisodeFrom is not trusted to signal a miss, so the id at the returned index
            // is checked again and any mismatch aborts.
            if (episodeId.isNotBlank() && episodes.optJSONObject(index)?.optString("id") != episodeId) throw IllegalStateException("Episódio não encontrado.")
            playEpisodes(title, episodes, index, title.type == "live")
        } catch (error: Exception) {
            dismissOverlay()
            showToastFrom(error.message ?: "Não foi possível iniciar a reprodução")
        }
    }

    private suspend fun expireSession(player: z_2) {
        // Probes the session to tell a network drop from a revoked session: success means the
        // token still works, while any failure clears the token, releases the player and asks for
        // login.
        try {
            ApiSession.request("/api/mobile/session")
            showError("A reprodução foi interrompida. Confira sua conexão e tente novamente.")
        } catch (error: Exception) {
            ApiSession.saveDeviceToken(null)
            player.a()
            setPlayer(null)
            showLoginPrompt("A sessão da TV foi encerrada. Entre novamente.")
        }
    }

    private suspend fun playEpisode(title: TvTitle, episode: JSONObject, audioLeg: Boolean, skipProgress: Boolean) {
        try {
            val playbackPath = "titleId=${URLEncoder.encode(title.id, "UTF-8")}&episodeId=${URLEncoder.encode(episode.getString("id"), "UTF-8")}${if (audioLeg) "&audio=leg" else ""}"
            val playback = ApiSession.request("/api/mobile/playback?$playbackPath") as JSONObject
            val url = playback.getString("url")
            if (!skipProgress) {
                // A fresh session id is made only when PLAY_STARTED is reported; with skipProgress
                // the previously set session id stays in effect.
                val sessionId = UUID.randomUUID().toString()
                val progress = JSONObject()
                    .put("titleId", title.id)
                    .put("episodeId", episode.optString("id"))
                    .put("positionSec", episode.optLong("resumeSec", 0))
                    .put("durationSec", 0)
                    .put("eventType", "PLAY_STARTED")
                    .put("playbackSessionId", sessionId)
                val response = ApiSession.request(path = "/api/progress", method = "POST", body = progress) as JSONObject
                // The server's positionSec replaces the local resume point; if the response has
                // none, the existing resumeSec is kept, and 0 if neither exists.
                episode.put("resumeSec", response.optLong("positionSec", episode.optLong("resumeSec", 0)))
                setPlaybackSessionId(sessionId)
            }
            startPlayerFromWeb(url, playback.optString("mimeType"), title, episode)
        } catch (error: Exception) {
            showError(error.message ?: "Não foi possível iniciar a reprodução")
        }
    }

    private suspend fun reportProgress(payload: JSONObject) {
        // Progress reports are best effort; failures are dropped.
        runCatching {
            ApiSession.request(path = "/api/progress", method = "POST", body = payload) as JSONObject
        }
    }

    private suspend fun loginWith(identifier: EditText, password: EditText, status: TextView) {
        try {
            val result = ApiSession.login(identifier.text.toString().trim(), password.text.toString()) as JSONObject
            setDeviceCode(null)
            // Stops device-code polling so a late approval cannot act after password login
            // succeeds.
            pollHandler.removeCallbacksAndMessages(null)
            showHome(result)
        } catch (error: Exception) { status.text = error.message ?: "Falha no login" }
    }

    private suspend fun pollDeviceAuth(deviceCode: String, status: TextView, check: Runnable, delayMs: Long) {
        try {
            val result = ApiSession.request("/api/device-auth/status", "POST", JSONObject().put("deviceCode", deviceCode), false)
                as JSONObject
            when (result.optString("status")) {
                "DENIED" -> return status.run {
                    pollHandler.removeCallbacks(check)
                    text = "VÍNCULO CANCELADO"
                }
                "APPROVED" -> {
                    ApiSession.saveDeviceToken(result.getString("accessToken"))
                setDeviceCode(null)
                status.text = "✓ TV CONECTADA"
                status.setTextColor(0xFF18C8FF.toInt())
                status.animate().scaleX(1.12f).scaleY(1.12f).setDuration(250).withEndAction {
                    pulseView(status)
                }.start()
                pollHandler.removeCallbacks(check)
                // The 650 ms delay outlasts the 250 ms scale-up plus the 220 ms pulse (470 ms), so
                // the confirmation is seen before login reopens.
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
        // Reached after an error or any status other than DENIED, APPROVED or EXPIRED, so polling
        // continues; those three return first and stop it.
        pollHandler.postDelayed(check, delayMs)
    }

    private fun pulseView(view: TextView) {
        view.animate().scaleX(1f).scaleY(1f).setDuration(220).start()
    }

    private fun reopenLoginIfPending() {
        if (currentScreen == "login") showLoginPrompt()
    }

    private suspend fun openHome(session: JSONObject? = null, startMs: Long) {
        try {
            val me = session ?: (ApiSession.request(path = "/api/mobile/session", tag = "HOME_SESSION") as JSONObject)
            // A missing emailVerified flag counts as unverified.
            if (!me.optBoolean("emailVerified")) {
                ApiSession.saveDeviceToken(null)
                showLoginPrompt("Confirme seu e-mail para assistir.")
                return
            }
            setCookiesAndRun { postSessionReady() }
            Log.i("LITORAL_PERF", "NAV_HOME_MS=${SystemClock.elapsedRealtime() - startMs} HOME_FIRST_RENDER_MS=${SystemClock.elapsedRealtime() - startMs}")
        } catch (error: Exception) {
            // Errors are classified by message text: "401" or "revog" (any case) means the session
            // ended, and anything else is shown as a normal error.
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
        openSite(!isSiteReady)
        webView?.let { runJsOn(it, "window.dispatchEvent(new Event('evrivo-session-ready'))") }
    }

}
