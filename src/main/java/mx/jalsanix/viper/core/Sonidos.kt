/*
 * Plays a raw resource once as a notification sound, boosted by a LoudnessEnhancer. Both the
 * player and the enhancer are released when playback ends or fails, and every exception is logged,
 * never thrown.
 */
package mx.jalsanix.viper.core

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer

/**
 * Sonidos de aviso cortos. Solo suenan con el timbre en modo normal
 * (USAGE_NOTIFICATION). NUNCA crashea.
 */
object Sonidos {

    // LoudnessEnhancer les mete ~7 dB de ganancia.
    private const val GANANCIA_MB = 700

    fun tocar(ctx: Context, recurso: Int) {
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Silent and vibrate ringer modes skip playback entirely.
            if (am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
            // create returns null when the resource cannot be prepared; then nothing plays.
            val mp = MediaPlayer.create(
                ctx.applicationContext, recurso,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(), am.generateAudioSessionId()
            ) ?: return
            // The enhancer is optional: if it cannot attach to the session, the sound still plays
            // without the boost.
            val amp = runCatching {
                LoudnessEnhancer(mp.audioSessionId).apply {
                    setTargetGain(GANANCIA_MB); setEnabled(true)
                }
            }.getOrNull()
            val soltar = { p: MediaPlayer ->
                runCatching { amp?.release() }
                runCatching { p.release() }
            }
            mp.setOnCompletionListener { soltar(it) }
            // Returning true marks the error as handled, so the completion listener is not also
            // invoked and release runs once.
            mp.setOnErrorListener { p, _, _ -> soltar(p); true }
            mp.start()
        } catch (e: Throwable) { Bitacora.e("Sonidos: no se pudo tocar", e) }
    }
}
