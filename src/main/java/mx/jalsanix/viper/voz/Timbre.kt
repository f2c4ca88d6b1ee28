package mx.jalsanix.viper.voz

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings

import mx.jalsanix.viper.core.Bitacora

/**
 * Suena y vibra mientras entra la llamada, con atributos de tono de llamada.
 *
 * La vibración empieza de inmediato; el tono, tras ARRANQUE_MS. Pasado TOPE_MS se apaga solo.
 */
internal object Timbre {

    /** Retraso antes de que empiece a sonar el tono. */
    private const val ARRANQUE_MS = 1400L
    /** Seguro contra una llamada olvidada: tras esto se rinde y apaga. */
    private const val TOPE_MS = 45_000L

    private val principal = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var vibrador: Vibrator? = null
    private var sonando = false

    fun arrancar(ctx: Context) {
        // A second call while already ringing returns here, so no extra delayed tone or timeout
        // gets posted.
        if (sonando) return // ya suena: un relevo no encola más tono
        // The flag is set before posting, so if parar() runs within the 1400 ms the delayed check
        // finds it false and the tone never starts.
        sonando = true
        // Vibra desde ya; canta tras el arranque.
        principal.postDelayed({ if (sonando) sonar(ctx) }, ARRANQUE_MS)
        vibrar(ctx)
        // Por si la llamada se olvida: tras un rato sin nadie, se da por vencido.
        principal.postDelayed({ parar() }, TOPE_MS)
    }

    private fun sonar(ctx: Context) {
        var creado: MediaPlayer? = null
        try {
            val mp = MediaPlayer().also { creado = it }
            mp.setDataSource(ctx, tono(ctx))
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            // Looping keeps the tone going until parar() or the 45 s cap.
            mp.isLooping = true
            mp.prepare()
            mp.start()
            // The player is kept only after start() succeeds; on any failure it is released, the
            // error is logged and the vibration goes on.
            player = mp
        } catch (e: Exception) {
            try { creado?.release() } catch (_: Exception) {}
            Bitacora.d("Timbre: no se pudo sonar (${e.message})")
        }
    }

    /** El tono propio de la app; si no existe, el tono por defecto del teléfono. */
    private fun tono(ctx: Context): Uri {
        // getIdentifier gives 0 when no raw resource has this name, which selects the system
        // default ringtone.
        val id = ctx.resources.getIdentifier("radio_toque", "raw", ctx.packageName)
        return if (id != 0) Uri.parse("android.resource://${ctx.packageName}/$id")
        else Settings.System.DEFAULT_RINGTONE_URI
    }

    @Suppress("DEPRECATION")
    private fun vibrar(ctx: Context) {
        try {
            // VibratorManager exists only from API 31; older versions get the Vibrator service
            // directly.
            vibrador = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService("vibrator_manager") as VibratorManager).defaultVibrator
            } else {
                ctx.getSystemService("vibrator") as Vibrator
            }
            // Repeat index 1 loops the pattern from its second entry, so the first entry plays
            // only once.
            vibrador?.vibrate(
                VibrationEffect.createWaveform(NotificacionLlamada.VIBRACION, 1),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        } catch (e: Exception) {
            Bitacora.d("Timbre: sin vibración (${e.message})")
        }
    }

    /** Calla el tono y la vibración. */
    fun parar() {
        // The flag is cleared first and the pending tone and time limit are dropped, so a new ring
        // starts clean; each release has its own try so one failure does not skip the other.
        sonando = false
        principal.removeCallbacksAndMessages(null)
        try { player?.stop(); player?.release() } catch (_: Exception) {}
        player = null
        try { vibrador?.cancel() } catch (_: Exception) {}
        vibrador = null
    }
}
