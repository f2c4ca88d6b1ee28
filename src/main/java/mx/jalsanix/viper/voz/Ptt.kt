package mx.jalsanix.viper.voz

import android.app.Application
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.KeyEvent
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.VolumenRadio

/**
 * El botón de hablar. Sin canal, apretar pide abrir uno; con el canal listo pide la palabra y,
 * si se la dan, abre el micrófono del [Canal] hasta soltar. Sigue quién tiene el piso del otro
 * lado ([ajeno]), pone y quita el modo de llamada y suena los pitidos. Todo cambio se le cuenta al
 * [Oyente]. Se usa desde el hilo principal.
 */
class Ptt(private val app: Application, private val oyente: Oyente) {

    /** Lo que el botón necesita de la voz. */
    interface Oyente {
        /** Pedir el piso; [alResponder] dice si se dio y, si no, el motivo del servidor. */
        fun pedirPalabra(alResponder: (Boolean, String?) -> Unit)
        fun soltarPalabra()
        /** Se apretó sin canal: abrirlo con quien toque. */
        fun abrirCanalSiHaceFalta()
        /** Cambió algo de lo que se pinta. */
        fun cambio()
        fun colgarDesdeBoton()
    }

    private var canal: Canal? = null
    private var listo = false
    private var apretado = false
    private var pidiendo = false
    private var hablando = false
    private var ajeno = false
    private var altavozOn = false

    /** El modo de audio que había antes de la llamada; null si no se tocó. */
    private var modoPrevio: Int? = null
    private val pitidos = mutableMapOf<Int, MediaPlayer>()

    fun hablando(): Boolean = hablando
    fun ajeno(): Boolean = ajeno

    fun enlazar(c: Canal) {
        canal = c
        listo = false
    }

    fun alQuedarListo() {
        listo = true
        pitar(R.raw.tono_enlace)
        oyente.cambio()
    }

    fun chirpEntrada() = pitar(R.raw.radio_escucha)
    fun chirpLlamando() = pitar(R.raw.tono_enlace)

    fun apretar() {
        if (apretado) return
        apretado = true
        val c = canal ?: return oyente.abrirCanalSiHaceFalta()
        if (!listo || pidiendo || hablando) return
        pidiendo = true
        oyente.pedirPalabra { ok, motivo ->
            pidiendo = false
            when {
                // Otro tiene el piso: se le escucha.
                !ok -> ajeno = ajeno || motivo == "ocupado"
                // Se soltó (o cambió el canal) antes de que llegara el piso: se devuelve.
                !apretado || canal !== c -> oyente.soltarPalabra()
                else -> {
                    hablando = true
                    ajeno = false
                    c.micro(true)
                    pitar(R.raw.tono_hablar)
                }
            }
            oyente.cambio()
        }
    }

    fun soltar() {
        apretado = false
        if (!hablando) return
        hablando = false
        canal?.micro(false)
        oyente.soltarPalabra()
        pitar(R.raw.tono_envio)
        oyente.cambio()
    }

    /** El piso del canal cambió. Ocupado por alguien que no soy yo (ni lo estoy pidiendo): ajeno. */
    fun alPiso(libre: Boolean) {
        ajeno = !libre && !hablando && !pidiendo
        oyente.cambio()
    }

    /** Con Telecom el sistema pone el modo de llamada; sin él, se pone aquí. */
    fun entrarEnLlamada(conTelecom: Boolean) {
        VolumenRadio.subir(app)
        if (conTelecom || modoPrevio != null) return
        try {
            val am = audio()
            modoPrevio = am.mode
            am.mode = AudioManager.MODE_IN_COMMUNICATION
        } catch (e: Exception) {
            Bitacora.d("Ptt: no se pudo poner el modo de llamada (${e.message})")
        }
    }

    /** Deja todo como estaba antes de la llamada. El que cuelga repinta. */
    @Suppress("DEPRECATION")
    fun salirDeLlamada() {
        if (hablando) canal?.micro(false)
        canal = null
        listo = false; apretado = false; pidiendo = false; hablando = false; ajeno = false
        try {
            val am = audio()
            if (altavozOn) am.isSpeakerphoneOn = false
            modoPrevio?.let { am.mode = it }
        } catch (e: Exception) {
            Bitacora.d("Ptt: no se pudo devolver el audio (${e.message})")
        }
        modoPrevio = null
        altavozOn = false
        VolumenRadio.devolver(app)
    }

    @Suppress("DEPRECATION")
    fun altavoz(encendido: Boolean) {
        altavozOn = encendido
        try { audio().isSpeakerphoneOn = encendido } catch (e: Exception) {
            Bitacora.d("Ptt: no se pudo mover el altavoz (${e.message})")
        }
        oyente.cambio()
    }

    fun altavozEncendido(): Boolean = altavozOn

    /** Telecom cambió la ruta del audio. */
    fun anotarRuta(porAltavoz: Boolean) {
        altavozOn = porAltavoz
    }

    /** El botón del auricular habla mientras hay canal listo; la tecla de colgar cuelga. */
    fun teclaDePantalla(codigo: Int, accion: Int): Boolean {
        if (canal == null || !listo) return false
        when (codigo) {
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ->
                if (accion == KeyEvent.ACTION_DOWN) apretar() else soltar()
            KeyEvent.KEYCODE_ENDCALL -> if (accion == KeyEvent.ACTION_UP) oyente.colgarDesdeBoton()
            else -> return false
        }
        return true
    }

    fun soltarRecursos() {
        pitidos.values.forEach { runCatching { it.release() } }
        pitidos.clear()
    }

    private fun audio() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Un pitido corto por el canal de la llamada; si no se puede, solo se anota. */
    private fun pitar(recurso: Int) {
        try {
            val mp = pitidos[recurso] ?: MediaPlayer.create(
                app, recurso,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
                audio().generateAudioSessionId()
            )?.also { pitidos[recurso] = it } ?: return
            mp.seekTo(0)
            mp.start()
        } catch (e: Throwable) {
            Bitacora.d("Ptt: no sonó el pitido (${e.message})")
        }
    }
}
