/*
 * Runs the radio service end to end against a local test server. The bridge hands over a session,
 * RadioService connects, and extra Socket.IO clients act as other members emitting radio events.
 * Every AudioTrack write is captured byte by byte into escrito, so tests can decode the PCM that
 * actually reached playback. emitir waits for the server's ack, a short pause and an idle main
 * looper, while hastaQue polls for conditions that arrive from other threads. despues closes
 * member sockets, destroys the service and resets meeting mode between tests.
 */
package mx.jalsanix.viper.radio

import mx.jalsanix.viper.ServidorPrueba.pase
import mx.jalsanix.viper.hastaQue

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioTrack
import android.os.Looper
import android.util.Base64
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import mx.jalsanix.viper.ServidorPrueba
import mx.jalsanix.viper.core.PuenteJs
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.core.VozApagada
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    private lateinit var base: String
    private lateinit var app: Application
    private lateinit var puente: PuenteJs
    /**
     * Null until subirServicio builds it; a test may destroy it and set it back to null, and
     * despues allows for that.
     */
    private var servicio: ServiceController<RadioService>? = null
    private val miembros = ArrayList<Socket>()
    /**
     * Filled by the audio listener while the test reads and clears it, possibly from different
     * threads, hence a copy-on-write list.
     */
    private val escrito = CopyOnWriteArrayList<Byte>()
    private val oido = ShadowAudioTrack.OnAudioDataWrittenListener { _, datos, _ -> datos.forEach { escrito.add(it) } }

    @Before fun antes() {
        // Keeps the server's base URL for session handover and for member sockets.
        base = ServidorPrueba.arrancar()
        app = RuntimeEnvironment.getApplication()
        puente = PuenteJs(app, Registro.sesion) { VozApagada }
        ShadowAudioTrack.addAudioDataListener(oido)
    }

    @After fun despues() {
        ShadowAudioTrack.removeAudioDataListener(oido)
        miembros.forEach { it.close() }
        servicio?.destroy()
        // Mode 0 undoes the meeting mode the first test switches on.
        ModoReunion.poner(app, 0)
    }

    @Test fun laRadioAvisaYSuenaLoDeLosDemas() {
        entrarComo("sid-ana")
        // La página cuenta sus canales: el servicio sube en primer plano y la radio entra a ellos.
        puente.radio("""{"canales":2,"nombre":"","oyendo":false}""")
        val s = subirServicio()
        assertEquals("Atento a 2 canales", texto(shadowOf(s).lastForegroundNotification))
        // Exactly one scheduled alarm must target LatidoReceiver; it is kept so the test can fire
        // it after the service is destroyed.
        val alarma = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.component?.className == LatidoReceiver::class.java.name }

        val beto = miembro("sid-beto")
        // Emits again on each poll until the notice appears, because the service's own socket may
        // not have joined channel 2 when the first event goes out.
        hastaQue { emitir(beto, "radio:inicio", JSONObject().put("canal", 2)); aviso("Beto Soto habla") != null }
        assertEquals("En el canal Vigilancia", texto(aviso("Beto Soto habla")!!))
        // Su audio llega descifrado (con ganancia) a la voz entrante.
        val voz = seno(321, 6000.0)
        emitir(beto, "radio:audio", JSONObject().put("canal", 2).put("datos", codificar(voz)))
        // 642 bytes is 321 samples of 16-bit PCM.
        hastaQue { escrito.size >= 642 }
        // Rebuilds each sample little-endian: the low byte is masked to 0..255 and the high byte
        // is shifted left 8 with its sign kept, so bytes 0x10 and 0xFF give -240.
        val pcm = ShortArray(321) { ((escrito[2 * it].toInt() and 0xFF) or (escrito[2 * it + 1].toInt() shl 8)).toShort() }
        // Expects about twice the sent amplitude, with 1200 of slack for ADPCM rounding.
        assertTrue(pcm.indices.all { abs(pcm[it] - 2 * voz[it]) < 1200 })
        emitir(beto, "radio:fin", JSONObject().put("canal", 2))

        // Lo que manda uno mismo (desde otro aparato) no avisa; una alerta sí.
        AvisoRadio.limpiar(app)
        // A second socket using the same session's sid acts as the user on another device. Its
        // talk start must produce no notice, and this is checked only after the alert shows up.
        emitir(miembro("sid-ana"), "radio:inicio", JSONObject().put("canal", 1))
        emitir(beto, "radio:alerta", JSONObject().put("canal", 1))
        // Waiting for the alert first gives the earlier inicio time to be handled before its
        // absence is asserted.
        hastaQue { aviso("¡Alerta en Vecinos!") != null }
        assertNull(aviso("Ana Ruiz habla"))

        // En modo reunión lo privado avisa sin sonido y su audio no suena.
        puente.modoReunion((System.currentTimeMillis() + 60_000).toString())
        emitir(beto, "radio:inicio", JSONObject().put("canal", 2).put("privado", true))
        // A private talk during the meeting still posts a notice, but with GROUP_ALERT_SUMMARY, so
        // the child notice itself does not alert.
        hastaQue { aviso("Beto Soto habla")?.groupAlertBehavior == Notification.GROUP_ALERT_SUMMARY }
        val antes = escrito.size
        emitir(beto, "radio:audio", JSONObject().put("canal", 2).put("datos", codificar(voz)))
        emitir(beto, "radio:fin", JSONObject().put("canal", 2))
        // The byte count is unchanged, so the private audio during the meeting never reached the
        // track.
        assertEquals(antes, escrito.size)

        // La página dice qué canal se oye: el aviso del servicio lo cuenta y toma el candado breve.
        puente.radio("""{"canales":2,"nombre":"Vigilancia","oyendo":true}""")
        // Idles first so the start request from the bridge is queued, then replays that intent as
        // start command 2.
        shadowOf(Looper.getMainLooper()).idle()
        servicio!!.withIntent(iniciado()).startCommand(0, 2)
        assertEquals("Oyendo Vigilancia", texto(shadowOf(s).lastForegroundNotification))
        // Listening to a channel must hold a wake lock; the most recently created one is checked.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        // El audio de la página suena (cuando la pista nativa ya se soltó).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        escrito.clear()
        // The page path sends ADPCM already passed through AdpcmRx, base64 without line breaks,
        // and exactly 642 bytes must come out.
        puente.vozRx(Base64.encodeToString(AdpcmRx.aBytesConGanancia(voz), Base64.NO_WRAP))
        hastaQue { escrito.size == 642 }

        // El latido revive el servicio si el sistema lo mató.
        servicio!!.destroy(); servicio = null
        assertFalse(RadioService.corriendo)
        // Fires the heartbeat alarm by hand; its receiver must request a new RadioService start.
        alarma.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        // iniciado consumed earlier starts at 211, so a non-null result here means a start was
        // requested after the destroy.
        assertNotNull(iniciado())
    }

    @Test fun conPantallaApagadaTomaElCandadoYSondea() {
        entrarComo("sid-ana")
        RadioService.asegurar(app)
        subirServicio()
        val motivos = ArrayList<String>()
        // These hooks record wake reasons and answer any poll at once with radio activity; the
        // finally block restores them so other tests are unaffected.
        Registro.despertador = { motivos.add(it) }
        Registro.sondeo = { responder -> responder("""{"chat":false,"radio":true}""") }
        try {
            // With the screen off, a wake lock must be taken and at least one poll must run within
            // 21 s of fake clock.
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            shadowOf(Looper.getMainLooper()).idle()
            val candado = ShadowPowerManager.getLatestWakeLock()
            assertTrue(candado.isHeld)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
            assertTrue(motivos.toString(), "sondeo" in motivos)
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
            shadowOf(Looper.getMainLooper()).idle()
            // Turning the screen on releases that same lock.
            assertFalse(candado.isHeld)
        } finally {
            Registro.despertador = null
            Registro.sondeo = { it(null) }
        }
    }

    @Test fun unCanalSilenciadoSoloDejaPasarElPanico() {
        // Ciro tiene silenciado Vecinos (1); Junta (3) no.
        entrarComo("sid-ciro")
        RadioService.asegurar(app)
        subirServicio()
        val beto = miembro("sid-beto")
        // Channel 3 is not muted, so its notice shows the service is connected before the
        // muted-channel events are sent.
        hastaQue { emitir(beto, "radio:inicio", JSONObject().put("canal", 3)); aviso("Beto Soto habla") != null }
        AvisoRadio.limpiar(app)
        // An alert and a talk start go to muted channel 1, then an alert to 3. Once the channel 3
        // alert shows, the channel 1 events have had time to arrive, so their absence means they
        // were filtered out.
        emitir(beto, "radio:alerta", JSONObject().put("canal", 1))
        emitir(beto, "radio:inicio", JSONObject().put("canal", 1))
        emitir(beto, "radio:alerta", JSONObject().put("canal", 3))
        hastaQue { aviso("¡Alerta en Junta!") != null }
        assertNull(aviso("Beto Soto habla"))
        assertNull(aviso("¡Alerta en Vecinos!"))
        // With panico true, the alert passes the mute.
        emitir(beto, "radio:alerta", JSONObject().put("canal", 1).put("panico", true))
        hastaQue { aviso("¡Alerta en Vecinos!") != null }
    }

    @Test fun unaVozQueLlegaMientrasDrenaLaAnteriorTomaLaPistaYSuena() {
        // Starts from a state with no track held.
        soltarPista()
        val trama = ByteArray(16_000)   // 500 ms: pasa el colchón
        // 16,000 bytes is 8,000 16-bit samples.
        VozEntrante.recibirPcm(app, trama)
        hastaQue { pista()?.playState == AudioTrack.PLAYSTATE_PLAYING }
        // Ending the native source leads to a stopped track; the page source then takes the track
        // before the delayed release runs.
        VozEntrante.fin(VozEntrante.NATIVO)
        hastaQue { pista()?.playState == AudioTrack.PLAYSTATE_STOPPED }
        VozEntrante.recibirPcm(app, trama, VozEntrante.PAGINA)
        hastaQue { pista()?.playState == AudioTrack.PLAYSTATE_PLAYING }
        // La suelta del fin ya no la alcanza: la pista sigue hasta 3 s sin tramas.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A real-time pause for work done off the main looper after the clock moved.
        Thread.sleep(200)
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, pista()?.playState)
        // Releases the track so it does not carry into other tests in the same JVM.
        soltarPista()
    }

    // --- ayudantes ---

    private fun pista() = VozEntrante::class.java.getDeclaredField("pista").run { isAccessible = true; get(null) as AudioTrack? }

    /** Suelta la pista que haya (la voz entrante vive lo que la JVM). */
    private fun soltarPista() {
        // Ends every source, then advances 13 s of fake clock on each poll until the private track
        // field reads null.
        VozEntrante.fin()
        hastaQue { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13)); pista() == null }
    }

    /** La sesión, como la entrega la página. */
    private fun entrarComo(sid: String) {
        // Uses a server-issued token for sid, with the same server as the voice URL and path.
        puente.sesion(JSONObject().put("token", pase(sid)).put("vozUrl", base).put("vozPath", "/voz/socket.io").toString())
    }

    private fun subirServicio(): RadioService {
        // Runs queued main-thread work first, so any start request from the bridge is in the
        // queue.
        shadowOf(Looper.getMainLooper()).idle()
        // Builds the service from the last requested RadioService intent, with startId 1.
        servicio = Robolectric.buildService(RadioService::class.java, iniciado()).create().startCommand(0, 1)
        return servicio!!.get()
    }

    /** El último arranque del servicio de radio que se pidió (otras partes arrancan los suyos). */
    private fun iniciado(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .lastOrNull { it.component?.className == RadioService::class.java.name }

    /** Otro miembro de los canales, con su propio socket. */
    private fun miembro(sid: String): Socket {
        // Uses WebSocket transport only, on the same socket.io path the session uses,
        // authenticated with a token for sid.
        val o = IO.Options.builder().setPath("/voz/socket.io").setAuth(mapOf("token" to pase(sid)))
            .setTransports(arrayOf(io.socket.engineio.client.transports.WebSocket.NAME)).build()
        val s = IO.socket(base, o)
        val listo = CountDownLatch(1)
        s.on(Socket.EVENT_CONNECT) { listo.countDown() }
        s.connect()
        // Fails the test if the connection is not up within 10 s.
        assertTrue(listo.await(10, TimeUnit.SECONDS))
        // Kept so that despues closes it.
        miembros.add(s)
        return s
    }

    /** Emite y espera el acuse: lo que sigue llega después al otro lado. */
    private fun emitir(s: Socket, ev: String, d: JSONObject) {
        val acuse = CountDownLatch(1)
        // The ack only shows that the server received the event. The 100 ms sleep and the looper
        // idle then give time for it to reach the service and for the app to post its notice.
        s.emit(ev, d, Ack { acuse.countDown() })
        assertTrue(acuse.await(10, TimeUnit.SECONDS))
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Matches an active notification by its exact title; returns null if none matches.
     */
    private fun aviso(titulo: String): Notification? =
        app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.notification }
            .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == titulo }

    private fun texto(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Sample i is amplitud·sin(2π·400·i/16000), computed in Double because 2 * PI is Double; for
     * example, i = 10 gives sin(π/2), which is the full amplitude.
     */
    private fun seno(n: Int, amplitud: Double) =
        ShortArray(n) { (amplitud * sin(2 * PI * 400 * it / 16_000)).toInt().toShort() }

    /** Codificador IMA ADPCM con la cabecera que describe AdpcmRx. */
    private fun codificar(m: ShortArray): ByteArray {
        // A 4-byte header plus one byte for every two remaining samples: 321 samples give 4 + 160
        // = 164 bytes.
        val b = ByteArray(4 + (m.size - 1) / 2)
        // The header holds the first sample little-endian in bytes 0 and 1 and the starting index
        // 40 in byte 2; byte 3 stays 0.
        var pred = m[0].toInt(); var ind = 40
        b[0] = pred.toByte(); b[1] = (pred shr 8).toByte(); b[2] = ind.toByte()
        for (i in 1 until m.size) {
            val paso = PASOS[ind]
            // The code's bit 8 is the sign, and bits 4, 2 and 1 mark whole, half and quarter
            // steps. delta starts at step/8 and adds each matched fraction. With step 16 and a
            // difference of 13, the code is 3 and delta is 2 + 8 + 4 = 14.
            var dif = m[i] - pred; var c = 0
            if (dif < 0) { c = 8; dif = -dif }
            var delta = paso shr 3
            if (dif >= paso) { c = c or 4; dif -= paso; delta += paso }
            if (dif >= paso shr 1) { c = c or 2; dif -= paso shr 1; delta += paso shr 1 }
            if (dif >= paso shr 2) { c = c or 1; delta += paso shr 2 }
            // The prediction is clamped to the 16-bit range so it follows the decoder's own
            // reconstruction.
            pred = (if (c and 8 != 0) pred - delta else pred + delta).coerceIn(-32768, 32767)
            // The index moves by the adjustment chosen from the low 3 bits and is clamped to 0..88
            // to stay inside PASOS.
            ind = (ind + intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)[c and 7]).coerceIn(0, 88)
            // Sample i goes to byte 4 + (i-1)/2, odd i in the low nibble and even i in the high
            // one, so samples 1 and 2 share byte 4.
            val k = 4 + (i - 1) / 2
            b[k] = (b[k].toInt() or (if ((i - 1) % 2 == 0) c else c shl 4)).toByte()
        }
        return b
    }

    private companion object {
        /**
         * Step sizes, indexed by ind.
         */
        val PASOS = intArrayOf(7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
            1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845,
            8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767)
    }
}
