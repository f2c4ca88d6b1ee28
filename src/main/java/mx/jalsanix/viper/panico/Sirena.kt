/*
 * The siren of a panic alert from the chat: raw/panico_sirena looping on the alarm stream until
 * parar. One siren at a time; a second arrancar while it sounds leaves it as it is.
 */
package mx.jalsanix.viper.panico

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer

import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bitacora

/** La sirena del pánico: suena en bucle por el canal de alarma hasta que se para. NUNCA crashea. */
object Sirena {

    private var reproductor: MediaPlayer? = null

    @Synchronized
    fun arrancar(ctx: Context) {
        if (reproductor != null) return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val atributos = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            reproductor = MediaPlayer.create(
                ctx.applicationContext, R.raw.panico_sirena, atributos, am.generateAudioSessionId(),
            )?.apply { isLooping = true; start() }
            if (reproductor == null) Bitacora.e("Sirena: no se pudo preparar el sonido")
        } catch (e: Throwable) { Bitacora.e("Sirena: no se pudo tocar", e) }
    }

    @Synchronized
    fun parar() {
        val p = reproductor ?: return
        reproductor = null
        try { p.stop() } catch (_: Throwable) {}
        try { p.release() } catch (_: Throwable) {}
    }
}
