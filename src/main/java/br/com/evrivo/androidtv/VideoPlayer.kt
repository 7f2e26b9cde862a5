package br.com.evrivo.androidtv

import android.content.Context
import android.net.Uri
import android.widget.VideoView

/**
 * The player: plays url in a VideoView from startMs and tells its end and its errors.
 */
class VideoPlayer(context: Context, url: String, startMs: Int, onEnd: () -> Unit, onError: () -> Unit) {
    val view = VideoView(context)
    val positionMs get() = view.currentPosition
    val durationMs get() = view.duration

    init {
        view.setOnCompletionListener { onEnd() }
        // Returning true keeps VideoView from showing its own error dialog.
        view.setOnErrorListener { _, _, _ -> onError(); true }
        view.setVideoURI(Uri.parse(url))
        view.seekTo(startMs)
        view.start()
    }

    fun release() {
        view.stopPlayback()
    }
}
