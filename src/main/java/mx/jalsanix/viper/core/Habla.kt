package mx.jalsanix.viper.core

import android.content.Context
import android.speech.tts.TextToSpeech

/** Dice un texto en voz alta con el TextToSpeech del equipo. */
object Habla {
    private var tts: TextToSpeech? = null
    private var listo = false
    private var pendiente: String? = null

    fun decir(ctx: Context, texto: String) {
        if (texto.isBlank()) return
        try {
            val t = tts
            if (t != null && listo) { t.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "viper"); return }
            pendiente = texto
            if (t == null) tts = TextToSpeech(ctx.applicationContext) { estado ->
                listo = estado == TextToSpeech.SUCCESS
                if (listo) pendiente?.let { tts?.speak(it, TextToSpeech.QUEUE_FLUSH, null, "viper") }
                pendiente = null
            }
        } catch (e: Throwable) {
            Bitacora.e("Habla: no se pudo decir", e)
        }
    }
}
