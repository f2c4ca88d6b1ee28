package mx.jalsanix.viper.core

import android.content.Context
import android.media.AudioManager

/**
 * El volumen de la radio.
 *
 * La radio de PTT habla por el canal de LLAMADA: el volumen que mueves con las manos
 * es el de otro canal y no afina nada. Entonces: al entrar quien llama, se sube el de
 * llamada a su máximo; al colgar, se devuelve LO QUE HABÍA — tal como lo puso quien
 * lo traía en la mano, no a un número nuestro.
 *
 * El «llevado de la mano» manda: si quien traía la llamada metió la mano y movió el
 * volumen, se respeta y no se pelea.
 */
object VolumenRadio {
    /** Nivel de llamada ANTES de que esto lo tocara; null = no se ha tocado. */
    private var previo: Int? = null
    /** Nivel que dejó puesto esta clase. */
    private var puesto = -1

    /** Sube el volumen de llamada a su máximo. Idempotente. */
    @Synchronized
    fun subir(ctx: Context) {
        runCatching {
            val am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            val max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            val actual = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)

            // Para el diagnóstico: modo de audio y niveles de llamada y multimedia.
            val musica = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            val musicaMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val modo = when (am.mode) {
                AudioManager.MODE_NORMAL -> "normal"
                AudioManager.MODE_RINGTONE -> "timbre"
                AudioManager.MODE_IN_CALL -> "en_llamada"
                AudioManager.MODE_IN_COMMUNICATION -> "en_comunicacion"
                else -> "otro(${am.mode})"
            }
            Diag.evento("volumen radio: modo=$modo llamada=$actual/${max} multimedia=${musica}/${musicaMax}")

            // Already at max: nothing is recorded, so with no earlier raise a later devolver has
            // nothing to restore.
            if (actual >= max) return
            // Only the first raise saves the level, so repeated calls keep the pre-radio value;
            // e.g. 3 of 7 gives previo=3, puesto=7.
            if (previo == null) previo = actual
            puesto = max
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0)
            Diag.evento("volumen radio: llamada $actual → $max")
        }.onFailure { Bitacora.d("VolumenRadio: no se pudo subir ($it)") }
    }

    /**
     * Devuelve el volumen que había. No brinca si entre tanto el volumen fue movido a
     * mano.
     */
    @Synchronized
    fun devolver(ctx: Context) {
        val v = previo ?: return
        // Cleared before trying, so a failed restore is not retried and the next subir saves
        // afresh.
        previo = null
        runCatching {
            val am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // No pelear con quien sí lo lleva de la mano: si el valor ya no es el que dejó
            // esta radio, lo movieron a propósito, y se deja como está.
            if (am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == puesto) {
                // Reached only while the stream still reads puesto; any manual change wins.
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, v, 0)
            }
        }
    }
}
