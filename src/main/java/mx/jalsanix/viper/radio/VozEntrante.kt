/*
 * Plays incoming voice, 16-bit mono PCM at 16 kHz, through one streaming AudioTrack. Both entry
 * points post their frames to a dedicated handler thread, and all track, focus and counter state
 * changes happen only on that thread. The first source to write opens the track and becomes its
 * owner; frames from other sources are dropped until the track is released. Playback waits for a
 * 450 ms cushion. The track is released after 3 s without frames, after an error, or shortly after
 * fin lets the queue drain.
 */
package mx.jalsanix.viper.radio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Diag

/**
 * Reproduce la voz entrante (PCM de 16 bits, mono, 16 kHz) por una sola [AudioTrack] en modo
 * stream. Acepta tramas en base64 ([recibir]) o PCM directo ([recibirPcm]).
 *
 * La pista se suelta sola si pasan [INACTIVO_MS] sin tramas. Todo corre en su propio hilo.
 */
object VozEntrante {

    private var pista: AudioTrack? = null
    private var amFoco: AudioManager? = null
    private var foco: AudioFocusRequest? = null
    /**
     * Frames written since the track was opened, reset by abrir and soltar and used only in
     * diagnostic messages.
     */
    private var tramas = 0

    // La pista es de UNA fuente a la vez: la primera que escribe es la dueña y lo de las otras
    // se tira hasta que se suelte. 0 = sin dueña.
    @Volatile private var dueno = 0

    /**
     * Source ids must be nonzero and distinct, because 0 in dueno means no owner.
     */
    const val PAGINA = 1       // tramas en base64 (recibir)
    const val NATIVO = 2       // PCM directo (recibirPcm por defecto)
    const val MALLA = 3

    /** Recibe PCM de 16 bits directo. Despacha al hilo de radio. */
    fun recibirPcm(ctx: Context, pcm: ByteArray, fuente: Int = NATIVO) {
        // A buffer under 2 bytes cannot hold one 16-bit sample, so it is ignored.
        if (pcm.size < 2) return
        val c = ctx.applicationContext
        h.post { escribir(c, pcm, fuente) }
    }

    /**
     * Bytes written since the track opened; it gates the play cushion and sizes the drain wait in
     * fin.
     */
    private var escritos = 0          // bytes que llevo en esta ronda
    private var sonando = false       // play ya soltado
    private val hilo: HandlerThread = HandlerThread("viper-voz-rx").apply { start() }
    private val h = Handler(hilo.looper)

    // 32 bytes por milisegundo: 16000 muestras/s de 16 bits de una voz. El play se espera a
    // juntar el colchón.
    private const val TASA = 16_000
    private const val BYTES_POR_MS = TASA * 2 / 1000
    /**
     * The cushion is 450 × 32 = 14,400 bytes before play starts.
     */
    private const val COLCHON_MS = 450

    /**
     * Reusing one Runnable instance lets removeCallbacks cancel the pending idle timer before each
     * reschedule.
     */
    private val cierre = Runnable { soltar("sin tramas") }
    private const val INACTIVO_MS = 3_000L
    /** La suelta tras drenar lo de [fin]; una voz nueva que llega antes la cancela. */
    private val drenado = Runnable { soltar("fin") }

    /** Recibe una trama en base64. Despacha al hilo de radio. */
    fun recibir(ctx: Context, b64: String) {
        // Malformed base64 makes decode throw, so the frame is logged and dropped.
        val data = try { Base64.decode(b64, Base64.NO_WRAP) } catch (e: Exception) { Bitacora.d("VozEntrante: base64 ilegible"); return }
        if (data.size < 2) return
        val c = ctx.applicationContext
        h.post { escribir(c, data, PAGINA) }
    }

    /**
     * Cierra la pista: deja salir lo que queda en cola y la suelta después. Con fuente 0 cierra
     * la de cualquier dueña.
     */
    fun fin(fuente: Int = 0) {
        h.post {
            // Solo cierra a su dueña.
            if (fuente != 0 && dueno != 0 && dueno != fuente) return@post
            val p = pista ?: return@post
            dueno = 0
            h.removeCallbacks(cierre)
            // Si nunca sonó pero hay algo escrito, se le da play antes de stop para que salga lo
            // que hay en cola; se suelta cuando alcanza a drenar.
            try { if (!sonando && escritos > 0) p.play() } catch (_: Throwable) {}
            // The wait counts every byte written, so 64,000 bytes gives 2,000 ms.
            val faltan = (escritos / BYTES_POR_MS).toLong()
            // In stream mode, stop lets the already written data play out, so the track is
            // released only after the delayed soltar.
            try { p.stop() } catch (_: Throwable) {}
            // The wait is capped at 12 s plus a 600 ms margin, so the example above waits 2,600
            // ms.
            h.postDelayed(drenado, minOf(faltan, 12_000L) + 600L)
        }
    }

    private fun escribir(ctx: Context, bytes: ByteArray, fuente: Int) {
        try {
            // La pista es de la fuente que la prendió; la otra se tira hasta que se suelte.
            val p = pista
            // Frames are dropped only while a track exists; with no track, any source may take it.
            if (p != null && dueno != 0 && dueno != fuente) {
                tiradas++
                if (tiradas == 1 || tiradas % 50 == 0)
                    Diag.evento("voz nativa: se tira lo de la fuente $fuente (la pista es de la $dueno; $tiradas tramas)")
                return
            }
            h.removeCallbacks(cierre); h.removeCallbacks(drenado)
            // Sin pista se abre una y esta fuente queda de dueña.
            val listo = p ?: abrir(ctx)?.also { dueno = fuente; tiradas = 0 } ?: return
            // La pista que drena tras un fin es de la voz nueva, que junta su propio colchón.
            if (dueno == 0) { dueno = fuente; sonando = false; escritos = 0 }
            // The blocking stream write holds the radio thread until the bytes fit, so later
            // posted tasks wait behind it. A negative result is an error code: the track is let go.
            if (listo.write(bytes, 0, bytes.size) < 0) { soltar("error"); return }
            escritos += bytes.size
            tramas += 1
            // El play se espera a que se junte el colchón.
            if (!sonando && escritos >= COLCHON_MS * BYTES_POR_MS) {
                listo.play()
                sonando = true
                Diag.evento("voz nativa: suena ($tramas tramas, colchón ${COLCHON_MS} ms)")
            }
            // Rescheduling on every frame makes the 3 s idle limit count from the last frame.
            h.postDelayed(cierre, INACTIVO_MS)
        } catch (e: Throwable) {
            Bitacora.e("VozEntrante: no se pudo escribir", e)
            // Any write failure releases the track and the focus, so the next frame opens a fresh
            // track.
            soltar("error")
        }
    }

    private fun abrir(ctx: Context): AudioTrack? { return try {
        // Mono, 16 kHz, PCM de 16 bits.
        val mask = AudioFormat.CHANNEL_OUT_MONO
        val minimo = AudioTrack.getMinBufferSize(TASA, mask, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a negative error code when the format is unsupported.
        if (minimo <= 0) { Bitacora.e("VozEntrante: el aparato no da búfer"); return null }
        // The buffer is twice the minimum or 64,000 bytes (2,000 ms), whichever is larger.
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(TASA)
                    .setChannelMask(mask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minimo * 2, 64_000))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // Foco transitorio (los demás pueden bajar volumen); se abandona al soltar.
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val f = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setOnAudioFocusChangeListener { }
                .build()
            am.requestAudioFocus(f)
            // Keeping the request and its manager lets soltar abandon exactly this focus.
            foco = f
            amFoco = am
        } catch (e: Throwable) { Bitacora.d("VozEntrante: sin foco de audio (" + e + ")") }
        // Counters restart with each new track, so the cushion applies again.
        pista = t; sonando = false; escritos = 0; tramas = 0
        t
    } catch (e: Throwable) {
        Bitacora.e("VozEntrante: no se pudo abrir la pista", e); null
    } }

    // Tramas tiradas del otro dueño desde que arrancó la pista (para la bitácora).
    private var tiradas = 0

    /**
     * soltar clears pista before stop and release, so a failing call still leaves no track. It
     * also abandons focus and resets the owner even when no track was open.
     */
    private fun soltar(motivo: String) {
        h.removeCallbacks(cierre); h.removeCallbacks(drenado)
        val t = pista; pista = null
        if (t != null) {
            try { t.stop() } catch (_: Throwable) {}
            try { t.release() } catch (_: Throwable) {}
            Diag.evento("voz nativa: se suelta ($motivo, $tramas tramas)")
        }
        try { foco?.let { amFoco?.abandonAudioFocusRequest(it) } } catch (_: Throwable) {}
        foco = null; sonando = false; escritos = 0; tramas = 0; dueno = 0
    }
}
