/*
 * Opens the microphone through AudioRecord and streams 100 ms blocks of 16-bit mono PCM to a
 * callback on a daemon thread. iniciar first calls detener, so a restart releases the previous
 * recorder and thread. It then tries sample rates in order and keeps the first recorder that both
 * initializes and actually starts recording, storing it in grabadora. The @Volatile grabando flag
 * is shared between the caller and the capture thread: detener clears it, and the thread also
 * clears it on a read error or exception. Every delivered block has 1600 samples, resampled when
 * the device rate is not 16 kHz.
 */
package mx.jalsanix.viper.malla

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import mx.jalsanix.viper.core.Bitacora

/**
 * Captura de micrófono de bajo nivel para la malla.
 *
 * Entrega BLOQUES de 16-bit PCM mono a 16 kHz, en un hilo aparte.
 */
class MicrofonoMalla {

    private var grabadora: AudioRecord? = null
    private var hilo: Thread? = null
    @Volatile private var grabando = false

    /**
     * Busca un par AudioRecord/tasa que funcione: prueba las tasas en orden y se queda con
     * la primera que abre y arranca.
     */
    fun iniciar(alBloque: (ShortArray) -> Unit): Boolean {
        detener()
        val tasas = intArrayOf(16_000, 44_100, 48_000, 22_050, 8_000)
        var grabadora: AudioRecord? = null
        var tasa = 16_000
        for (hz in tasas) {
            val tam = AudioRecord.getMinBufferSize(
                hz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            if (tam <= 0) continue
            val g = try {
                // The size is in bytes: the larger of twice the minimum and hz / 5 * 2, which is
                // 200 ms of 2-byte samples. At 16 kHz that is 3200 * 2 = 6400 bytes.
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, hz,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(tam * 2, hz / 5 * 2)
                )
            } catch (_: Throwable) { null }
            // A constructor that returns without throwing can still leave the recorder
            // uninitialized, so only STATE_INITIALIZED is accepted, and only if it also starts.
            // Any other recorder is released before the next rate is tried.
            val arranca = g != null && g.state == AudioRecord.STATE_INITIALIZED &&
                try { g.startRecording(); g.recordingState == AudioRecord.RECORDSTATE_RECORDING } catch (_: Throwable) { false }
            if (arranca) { grabadora = g; tasa = hz; break }
            try { g?.release() } catch (_: Throwable) {}
        }
        if (grabadora == null) {
            Bitacora.e("Malla: no se pudo abrir el micrófono")
            return false
        }
        val gr = grabadora
        try {
            gr.startRecording()
        } catch (t: Throwable) {
            try { gr.release() } catch (_: Throwable) {}
            return false
        }
        // startRecording can return without throwing yet leave the recorder stopped, so the state
        // is checked before any thread is created.
        if (gr.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            try { gr.release() } catch (_: Throwable) {}
            return false
        }
        this.grabadora = gr
        grabando = true

        // Bloques de ~100 ms.
        val porBloque = tasa / 10
        hilo = Thread({
            try {
                val crudo = ShortArray(porBloque)
                while (grabando) {
                    var n = 0
                    // Fills the block in pieces. A read of 0 leaves the inner loop with a partial
                    // block, which is dropped and refilled from zero. A negative error code stops
                    // capture.
                    while (n < porBloque && grabando) {
                        val r = gr.read(crudo, n, porBloque - n)
                        if (r > 0) n += r else { if (r < 0) grabando = false; break }
                    }
                    if (n >= porBloque) {
                        // Se entrega siempre a 16 kHz; otras tasas se remuestrean por
                        // interpolación lineal.
                        if (tasa == 16_000) {
                            // crudo is reused by the next read, so the callback gets its own copy.
                            alBloque(crudo.copyOf())
                        } else {
                            // 1600 samples is 100 ms at 16 kHz. For example, 4410 samples at 44.1
                            // kHz become 1600 samples.
                            alBloque(remuestrear(crudo, 1_600))
                        }
                    }
                }
            } catch (_: Throwable) { grabando = false }
        }, "viper-malla-mic")
        hilo!!.isDaemon = true
        hilo!!.start()
        return true
    }

    /**
     * Reduce [e] a [n] muestras por interpolación lineal (16 kHz → ~100 ms = 1600).
     * Con [n] == largo de entrada NO hay pérdida (copia 1:1).
     */
    private fun remuestrear(e: ShortArray, n: Int): ShortArray {
        val s = ShortArray(n)
        // Maps output indices onto the input span. With 4410 in and 1600 out the ratio is 4409 /
        // 1599 ≈ 2.757, so output 1 mixes inputs 2 and 3 with weight 0.757 on input 3.
        val razon = (e.size - 1).toDouble() / (n - 1)
        for (i in 0 until n) {
            val p = i * razon
            val k = p.toInt()
            val f = p - k
            val a = e[k].toInt()
            // Clamped so the last output index never reads past the end of the input.
            val b = e[minOf(k + 1, e.size - 1)].toInt()
            // The result lies between two shorts, so it fits back into a Short. toInt truncates
            // toward zero.
            s[i] = (a + (b - a) * f).toInt().toShort()
        }
        return s
    }

    fun detener() {
        grabando = false
        // Waits up to 700 ms for the capture loop to see the cleared flag before the recorder is
        // stopped under it. The thread is a daemon, so a late one does not keep the process alive.
        try { hilo?.join(700) } catch (_: InterruptedException) { }
        hilo = null
        // stop and release each swallow their own errors, so a stop failure still lets release
        // run.
        try { grabadora?.stop() } catch (_: Throwable) {}
        try { grabadora?.release() } catch (_: Throwable) {}
        grabadora = null
    }
}
