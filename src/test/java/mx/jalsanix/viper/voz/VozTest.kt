/*
 * Runs the voice channel end to end under Robolectric against the test server. The app's VozReal
 * from Registro is on one side and a socket.io client in the test is on the other. Calls start
 * from the page bridge, socket events, push messages or notifications. Each test follows the call
 * through signaling, the call screen, notifications and push-to-talk. Events reaching the test
 * client are queued in llegadas; llega takes them off in order, pedir waits for acknowledgements
 * and senal sends hand-written SDP. The voice side outlives each test, so preparar and cerrar hang
 * up, clear notifications and reset foreground state, and hasta keeps the main looper running
 * while it polls.
 */
package mx.jalsanix.viper.voz

import mx.jalsanix.viper.ServidorPrueba.pase

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.RemoteMessage
import io.socket.client.IO
import io.socket.client.Socket
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import mx.jalsanix.viper.R
import mx.jalsanix.viper.ServidorPrueba
import mx.jalsanix.viper.core.Canales
import mx.jalsanix.viper.core.EstadoVoz
import mx.jalsanix.viper.core.MotivoVoz
import mx.jalsanix.viper.core.PuenteJs
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.push.ViperFcmService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.webrtc.AudioTrack

/**
 * Canales de voz contra el servidor de pruebas: la app es Ana (7); Beto (8), del otro
 * lado, es un cliente socket.io de la prueba que contesta con descripciones escritas a mano.
 */
@RunWith(RobolectricTestRunner::class)
class VozTest {
    /**
     * Base URL of the test server, also given to the session as the voice URL.
     */
    private val base = ServidorPrueba.arrancar()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The registered voice object must be a VozReal; the cast throws otherwise.
     */
    private val voz get() = Registro.voz as VozReal
    private val principal get() = shadowOf(Looper.getMainLooper())
    /** El Registro vive lo que la JVM: la voz se quedó con la Application de su arranque. */
    private val ctxVoz get() = campo<Application>(voz, "app")!!
    /**
     * Notifications are read from the voice object's own context, the one it posts with.
     */
    private val avisos get() = ctxVoz.getSystemService(NotificationManager::class.java)
    private val pantallas = mutableListOf<ActivityController<LlamadaActivity>>()
    /**
     * Filled from socket.io threads and drained by llega on the test thread, hence a thread-safe
     * queue.
     */
    private val llegadas = LinkedBlockingQueue<Pair<String, JSONObject>>()
    private var beto: Socket? = null

    @Before fun preparar() {
        // Teléfono bloqueado, como cuando entra una llamada (la sombra de Robolectric no aguanta el
        // callback nulo de requestDismissKeyguard con el teléfono desbloqueado), y con internet.
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Session for Ana (id 7), pointing the voice client at the test server and its socket
        // path.
        Registro.sesion.recibirDeLaPagina(JSONObject().put("token", pase("sid-ana")).put("vozUrl", base)
            .put("vozPath", "/voz/socket.io").put("perfil", JSONObject().put("jalsanix_id", 7)))
        // Lo que otra prueba haya dejado en la voz (vive lo que la JVM) se cuelga.
        voz.colgar(false)
        // Lets the hang-up run through the main thread before leftover notifications are
        // cancelled.
        principal.idle()
        avisos.cancelAll()
        // Gives the active network the internet capability.
        val red = ctxVoz.getSystemService(ConnectivityManager::class.java)
        shadowOf(red).setNetworkCapabilities(red.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    @After fun cerrar() {
        beto?.close()
        // runCatching because a screen may already have been finished or destroyed by the call
        // itself.
        pantallas.forEach { runCatching { it.pause().stop().destroy() } }
        voz.colgar(false)
        // Moves the app to the background, undoing alFrente(true) from the tests that used it.
        alFrente(false)
        // Que se borre el último aviso (3.5 s) antes de la siguiente prueba.
        principal.idleFor(Duration.ofSeconds(4))
    }

    @Test fun abrirVozDesdeLaPaginaHablarYColgarDelOtroLado() {
        conectarBeto()
        // Starts an outgoing call to Beto (8) the same way the page does.
        PuenteJs(app, Registro.sesion) { Registro.voz }.abrirVoz("8", "Beto Soto", "")
        hasta("llamando") { voz.flujo.value.fase == EstadoVoz.LLAMANDO }
        val pantalla = abrirPantalla(LlamadaActivity.ACCION_CANAL)
        assertTrue(textos(pantalla).toString(), textos(pantalla).contains(texto(R.string.vz_llamando)))

        // Beto is rung by Ana (7); the session id ties all later events of this call together.
        val sesion = llega("voz:timbre") { it.getJSONObject("de").getLong("id") == 7L }.getString("sesion")
        // Beto accepts through an acknowledged event, and the ack must say ok.
        assertTrue(pedir("voz:contestar", JSONObject().put("sesion", sesion).put("acepto", true)).getBoolean("ok"))
        hasta("conectando") { textos(pantalla).contains(texto(R.string.vz_conectando)) }
        // As caller, the app sends its offer, then a "ruta" message; only after Beto's answer does
        // the call reach LISTO.
        val oferta = llega("voz:senal") { it.getString("tipo") == "oferta" }.getJSONObject("datos")
        assertEquals("offer", oferta.getString("type"))
        llega("voz:senal") { it.getString("tipo") == "ruta" }
        senal(sesion, "respuesta", "answer")
        hasta("listo") { voz.flujo.value.fase == EstadoVoz.LISTO && textos(pantalla).contains(texto(R.string.vz_listo)) }

        // Mantener el botón de la pantalla toma el piso y abre el micrófono; soltarlo lo devuelve.
        val boton = vista(pantalla, texto(R.string.vz_hablar))
        // Pressing the talk button must send a floor request that reaches Beto with libre false.
        boton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertFalse(llega("voz:piso").getBoolean("libre"))
        // Talking means both the hablando flag and an enabled microphone track.
        hasta("hablando") { voz.flujo.value.hablando && micro() }
        boton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // Releasing hands the floor back, and Beto sees it as free.
        assertTrue(llega("voz:piso").getBoolean("libre"))
        hasta("micro cerrado") { !voz.flujo.value.hablando && !micro() }

        // El piso de Beto lo vuelve ajeno; cuando él cuelga se cierran los dos lados.
        assertTrue(pedir("voz:piso", JSONObject().put("sesion", sesion).put("tomar", true)).getBoolean("ok"))
        hasta("ajeno") { voz.flujo.value.ajeno && textos(pantalla).contains(texto(R.string.vz_hablando_otro, "Beto Soto")) }
        pedir("voz:cerrar", JSONObject().put("sesion", sesion))
        // Beto closing the session turns the call off and finishes the screen.
        hasta("apagado") { voz.flujo.value.fase == EstadoVoz.APAGADO && pantalla.get().isFinishing }
    }

    @Test fun timbreDelSocketSeContestaDesdeElAvisoYLaAppCuelga() {
        // After moving to the foreground, the test waits for the signaling socket to connect so
        // the call below arrives over the socket rather than by push.
        alFrente(true)
        hasta("señal arriba") { campo<Senalizacion>(voz, "senal")?.conectado() == true }
        conectarBeto()
        // Beto opens a call to 7 over the socket.
        val sesion = pedir("voz:abrir", JSONObject().put("con", 7)).getString("sesion")
        // Ringing means both an unanswered incoming state and a call notification on the voice
        // channel.
        hasta("timbrando") { voz.hayEntranteSinContestar() && entrante() != null }
        val aviso = entrante()!!
        assertEquals(Canales.VOZ, aviso.channelId)
        assertTrue(aviso.fullScreenIntent != null)
        // Answering goes through the notification's Contestar action; its saved intent opens the
        // screen the way the system would.
        val contestar = aviso.actions.first { it.title.toString() == texto(R.string.vz_contestar) }.actionIntent

        val pantalla = abrirPantalla(shadowOf(contestar).savedIntent)
        llega("voz:contestada") { it.getString("sesion") == sesion }
        // Answering reports voz:contestada to Beto and removes the ringing notification.
        assertTrue(entrante() == null)
        hasta("canal montado") { campo<Canal>(voz, "canal") != null }
        // Here Beto is the caller, so he sends the offer and the app must reply with an answer.
        senal(sesion, "oferta", "offer")
        assertEquals("answer", llega("voz:senal") { it.getString("tipo") == "respuesta" }.getJSONObject("datos").getString("type"))
        hasta("listo") { voz.flujo.value.fase == EstadoVoz.LISTO }

        // El auricular habla por la pantalla; Terminar cierra también del lado de Beto.
        assertTrue(pantalla.get().onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, null))
        hasta("hablando") { voz.flujo.value.hablando }
        pantalla.get().onKeyUp(KeyEvent.KEYCODE_HEADSETHOOK, null)
        // Finalizar ends the call on both ends; Beto must receive voz:cerrado.
        vista(pantalla, texto(R.string.vz_finalizar)).performClick()
        llega("voz:cerrado") { it.getString("sesion") == sesion }
        hasta("apagado") { voz.flujo.value.fase == EstadoVoz.APAGADO }
    }

    @Test fun toquePorPushSeRechazaYSinContestarQuedaPerdida() {
        tocarPorPush()
        // The full-screen intent opens the screen, whose Rechazar button rejects the call.
        val rechazo = abrirPantalla(shadowOf(entrante()!!.fullScreenIntent).savedIntent)
        vista(rechazo, texto(R.string.vz_rechazar)).performClick()
        hasta("rechazado") { voz.flujo.value.fase == EstadoVoz.APAGADO && entrante() == null && rechazo.get().isFinishing }

        // El tope de 45 s del timbre rechazado no calla al que entra después.
        principal.idleFor(Duration.ofSeconds(30))
        tocarPorPush()
        principal.idleFor(Duration.ofSeconds(20))
        assertTrue(shadowOf(ctxVoz.getSystemService(android.os.Vibrator::class.java)).isVibrating)
        // At 91 s, 61 s into the second ring, the ring has become a missed-call notification
        // naming Beto and the call state is off.
        principal.idleFor(Duration.ofSeconds(41))
        val perdida = avisos.activeNotifications.map { it.notification }.single { it.category == Notification.CATEGORY_MISSED_CALL }
        assertEquals(texto(R.string.vz_notif_perdida_cuerpo, "Beto Soto"), perdida.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(entrante() == null && voz.flujo.value.fase == EstadoVoz.APAGADO)

        // Tocar la perdida abre el canal con Beto, que no está: se le toca el hombro y, al llegar, timbra.
        http("POST", "/voz/api/devices", pase("sid-beto"), """{"token":"fcm-beto"}""")
        val pantalla = abrirPantalla(shadowOf(perdida.contentIntent).savedIntent)
        hasta("aviso enviado") { textos(pantalla).contains(texto(R.string.vz_aviso_enviado)) }
        // The last push recorded by the test server must come from 7.
        val toques = JSONArray(http("GET", "/test/toques"))
        assertEquals("7", toques.getJSONObject(toques.length() - 1).getJSONObject("push").getString("de"))
        conectarBeto()
        val sesion = llega("voz:timbre") { it.getJSONObject("de").getLong("id") == 7L }.getString("sesion")
        // This time Beto refuses (acepto false), which turns the call off.
        pedir("voz:contestar", JSONObject().put("sesion", sesion).put("acepto", false))
        hasta("rechazó") { voz.flujo.value.fase == EstadoVoz.APAGADO }

        // Los motivos del servidor se leen en la pantalla: Dora tiene la voz apagada, y su canal se quita.
        val paradas = { generateSequence { shadowOf(ctxVoz).nextStoppedService }.map { it.component?.className }.toList() }
        // The first call discards stops from earlier, so the check at the end sees only the ones
        // caused by opening with Dora.
        paradas()
        // Opens with id 10 directly on the voice object, not through the page bridge.
        voz.abrirCanalCon(mx.jalsanix.viper.core.Par(10, "Dora Luna", null))
        principal.idle()
        val dora = abrirPantalla(LlamadaActivity.ACCION_CANAL)
        hasta("apagado") { voz.flujo.value.aviso?.motivo == MotivoVoz.APAGADO && textos(dora).contains(texto(R.string.vz_err_apagado)) }
        // The channel service must have been stopped once the reason arrived.
        assertTrue(CanalService::class.java.name in paradas())
    }

    @Test fun otraSesionConUnCanalVivoCierraPrimeroLaDeAntes() {
        alFrente(true)
        hasta("señal arriba") { campo<Senalizacion>(voz, "senal")?.conectado() == true }
        conectarBeto()
        // Beto timbra mientras la app lo llama: se cierra la sesión de antes y timbra la nueva.
        PuenteJs(app, Registro.sesion) { Registro.voz }.abrirVoz("8", "Beto Soto", "")
        val vieja = llega("voz:timbre").getString("sesion")
        // Waits until the app has stored the old session as its own, so the close that follows
        // refers to it.
        hasta("pidió el canal") { campo<String>(voz, "sesionVoz") == vieja }
        val nueva = pedir("voz:abrir", JSONObject().put("con", 7)).getString("sesion")
        // Beto's new session must first close the app's old one.
        llega("voz:cerrado") { it.getString("sesion") == vieja }
        // The incoming call then rings under the new session id.
        hasta("timbra la nueva") { voz.hayEntranteSinContestar() && voz.toqueEntrante()?.canal == nueva }

        // Con el canal listo, abrir con Dora cierra el de Beto y después le pide el suyo.
        voz.contestar()
        hasta("canal montado") { campo<Canal>(voz, "canal") != null }
        senal(nueva, "oferta", "offer")
        hasta("listo") { voz.flujo.value.fase == EstadoVoz.LISTO }
        voz.abrirCanalCon(mx.jalsanix.viper.core.Par(10, "Dora Luna", null))
        // With a live channel, opening another conversation closes the current session before
        // trying Dora.
        llega("voz:cerrado") { it.getString("sesion") == nueva }
        hasta("Dora tiene la voz apagada") { voz.flujo.value.aviso?.motivo == MotivoVoz.APAGADO && voz.flujo.value.fase == EstadoVoz.APAGADO }
    }

    @Test fun otraPersonaEnLaPantallaAbiertaNoTraeLaFotoDeLaAnterior() {
        fun llamada(de: Long, nombre: String) = Intent(app, LlamadaActivity::class.java).setAction(LlamadaActivity.ACCION_ENTRANTE)
            .putExtra(LlamadaActivity.EXTRA_DE, de).putExtra(LlamadaActivity.EXTRA_NOMBRE, nombre)
        // The screen opens for Beto with a photo URL and is then reused through newIntent for
        // Ciro, who has none.
        val pantalla = abrirPantalla(llamada(8, "Beto Soto").putExtra(LlamadaActivity.EXTRA_AVATAR, "$base/fotos/8.png"))
        pantalla.newIntent(llamada(9, "Ciro Vega"))
        // The avatar field must be cleared, not left over from Beto.
        assertEquals(null, campo<String>(pantalla.get(), "avatar"))
    }

    @Test fun elBotonSoloHablaConElPisoDado() {
        // Holds each pending floor callback; removeAt(0) answers the oldest one.
        val pedidos = mutableListOf<(Boolean, String?) -> Unit>()
        var abrir = 0
        var soltadas = 0
        val ptt = Ptt(app, object : Ptt.Oyente {
            override fun pedirPalabra(alResponder: (Boolean, String?) -> Unit) { pedidos += alResponder }
            override fun soltarPalabra() { soltadas++ }
            override fun abrirCanalSiHaceFalta() { abrir++ }
            override fun cambio() {}
            override fun colgarDesdeBoton() {}
        })
        // Press and release with no channel linked only asks for a channel to be opened.
        ptt.apretar(); ptt.soltar()
        assertEquals(1, abrir)
        // A real Canal whose listener ignores every event; its audio track is read by reflection
        // to see whether the microphone is open.
        val canal = Canal(app, null, true, object : Canal.Oyente {
            override fun oferta(datos: JSONObject) {}
            override fun respuesta(datos: JSONObject) {}
            override fun ruta(datos: JSONObject) {}
            override fun conectado() {}
            override fun perdido() {}
            override fun inestable() {}
            override fun sinMicrofono(razon: String) {}
        }).apply { montar(true) }
        val pista = campo<AudioTrack>(canal, "pista")!!
        ptt.enlazar(canal)
        ptt.apretar(); ptt.soltar()
        // Linked but not yet ready, so pressing must not ask for the floor.
        assertTrue("sin canal listo no se pide el piso", pedidos.isEmpty())
        ptt.alQuedarListo()

        // Soltar antes de que llegue el piso lo devuelve sin abrir el micrófono.
        ptt.apretar(); ptt.soltar()
        // The grant arrives after release, so the floor is given back at once (soltadas becomes 1)
        // and the mic stays closed.
        pedidos.removeAt(0)(true, null)
        assertEquals(1, soltadas)
        assertFalse(ptt.hablando() || pista.enabled())
        // Ocupado: se escucha al otro hasta que el piso quede libre.
        ptt.apretar()
        // A busy floor reported while the app's own request is still pending doesn't count as
        // someone else's.
        ptt.alPiso(false)
        assertFalse("el piso que pido no es ajeno", ptt.ajeno())
        // The "ocupado" denial does: the floor becomes ajeno and the mic stays off.
        pedidos.removeAt(0)(false, "ocupado")
        assertTrue(ptt.ajeno() && !pista.enabled())
        // Once the floor is free again, ajeno clears.
        ptt.soltar(); ptt.alPiso(true)
        assertFalse(ptt.ajeno())
        // A press answered with a grant opens the mic; the release after it gives the floor back a
        // second time.
        ptt.apretar(); pedidos.removeAt(0)(true, null)
        assertTrue(ptt.hablando() && pista.enabled())
        ptt.soltar()
        assertEquals(2, soltadas)
        assertFalse(pista.enabled())
        canal.cerrar()
    }

    // ── ayudantes ──

    private fun texto(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * getDeclaredField sees only fields declared on the object's own class, and the cast to the
     * erased T is unchecked, so a wrong type surfaces only where the value is used.
     */
    private fun <T> campo(de: Any, nombre: String): T? {
        @Suppress("UNCHECKED_CAST")
        return de.javaClass.getDeclaredField(nombre).run { isAccessible = true; get(de) as T? }
    }

    /**
     * True only when a channel exists and its audio track is enabled.
     */
    private fun micro() = (campo<Canal>(voz, "canal")?.let { campo<AudioTrack>(it, "pista") })?.enabled() == true

    /**
     * The ringing notification: the first active one in category CALL on the voice channel, or
     * null.
     */
    private fun entrante(): Notification? = avisos.activeNotifications.map { it.notification }
        .firstOrNull { it.category == Notification.CATEGORY_CALL && it.channelId == Canales.VOZ }

    /** Simula que la app pasa al frente o al fondo, como lo ve ProcessLifecycleOwner. */
    private fun alFrente(si: Boolean) {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry)
            .handleLifecycleEvent(if (si) Lifecycle.Event.ON_START else Lifecycle.Event.ON_STOP)
        // Runs the main looper so observers of the lifecycle change have acted before the test
        // goes on.
        principal.idle()
    }

    private fun tocarPorPush() {
        // Push data for a voice tap from Beto (8), with an empty canal and the current time as
        // timestamp.
        val datos = Bundle().apply {
            putString("tipo", "voz_toque"); putString("de", "8"); putString("nombre", "Beto Soto")
            putString("canal", ""); putString("ts", System.currentTimeMillis().toString())
        }
        // Delivers the message to a freshly created FCM service, as Firebase would.
        Robolectric.buildService(ViperFcmService::class.java).create().get().onMessageReceived(RemoteMessage(datos))
        hasta("timbra") { voz.hayEntranteSinContestar() && voz.flujo.value.fase == EstadoVoz.LLAMANDO && entrante() != null }
    }

    /**
     * Builds the screen intent from the current call state, with id 0 when there is no par.
     */
    private fun abrirPantalla(accion: String) = abrirPantalla(Intent(app, LlamadaActivity::class.java).setAction(accion)
        .putExtra(LlamadaActivity.EXTRA_DE, voz.flujo.value.par?.id ?: 0L).putExtra(LlamadaActivity.EXTRA_NOMBRE, voz.nombreDelOtro()))

    /**
     * Every screen is kept so cerrar can tear it down.
     */
    private fun abrirPantalla(i: Intent) = Robolectric.buildActivity(LlamadaActivity::class.java, i).setup()
        .also { pantallas += it; principal.idle() }

    private fun textos(a: ActivityController<LlamadaActivity>): List<String> {
        // Idles first so pending UI updates appear in the collected text.
        principal.idle()
        val todos = mutableListOf<String>()
        // Depth-first walk over the view tree; buttons are included because they are TextViews.
        fun juntar(v: View) {
            if (v is TextView) todos += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) juntar(v.getChildAt(i))
        }
        juntar((a.get() as Activity).window.decorView)
        return todos
    }

    private fun vista(a: ActivityController<LlamadaActivity>, texto: String): View {
        var hallada: View? = null
        fun buscar(v: View) {
            // Each hit overwrites hallada, so the last match in walk order wins.
            if (v is TextView && v.text.toString() == texto) hallada = v
            if (v is ViewGroup) for (i in 0 until v.childCount) buscar(v.getChildAt(i))
        }
        buscar(a.get().window.decorView)
        return hallada ?: throw AssertionError("no está el botón $texto")
    }

    private fun hasta(que: String, cond: () -> Boolean) {
        // 400 rounds of idle, check and a 25 ms sleep, about 10 s plus idle time, before failing
        // with the current flujo.
        repeat(400) {
            principal.idle()
            if (cond()) return
            Thread.sleep(25)
        }
        fail("no llegó a: $que (fase ${voz.flujo.value})")
    }

    private fun http(metodo: String, ruta: String, pase: String? = null, cuerpo: String? = null): String =
        (URL(base + ruta).openConnection() as HttpURLConnection).run {
            requestMethod = metodo
            pase?.let { setRequestProperty("Authorization", "Bearer $it") }
            cuerpo?.let {
                setRequestProperty("Content-Type", "application/json"); doOutput = true
                outputStream.use { o -> o.write(it.toByteArray()) }
            }
            // getInputStream throws on error status codes, so a failed request fails the test.
            inputStream.bufferedReader().readText()
        }

    private fun conectarBeto() {
        // Websocket-only transport on the voice path, authenticated with Beto's token from pase.
        val s = IO.socket(base, IO.Options.builder().setPath("/voz/socket.io").setTransports(arrayOf("websocket"))
            .setAuth(mapOf("token" to pase("sid-beto"))).build())
        // Listeners are registered before connect so no early event is missed; each event is
        // queued together with its name.
        for (ev in listOf("voz:timbre", "voz:contestada", "voz:senal", "voz:piso", "voz:cerrado")) {
            s.on(ev) { a -> llegadas.add(ev to a[0] as JSONObject) }
        }
        val listo = CountDownLatch(1)
        s.on(Socket.EVENT_CONNECT) { listo.countDown() }
        beto = s
        s.connect()
        // Waits up to 10 s for the connection.
        assertTrue("Beto no se conectó", listo.await(10, TimeUnit.SECONDS))
    }

    /** Espera (con el hilo principal andando) a que Beto reciba [ev] que cumpla [cond]. */
    private fun llega(ev: String, cond: (JSONObject) -> Boolean = { true }): JSONObject {
        val hasta = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < hasta) {
            principal.idle()
            // Events that don't match are dropped, not put back, so an event skipped while waiting
            // for another can't be waited for later.
            val (nombre, d) = llegadas.poll(25, TimeUnit.MILLISECONDS) ?: continue
            if (nombre == ev && cond(d)) return d
        }
        throw AssertionError("a Beto no le llegó $ev")
    }

    private fun pedir(ev: String, d: JSONObject): JSONObject {
        val respuesta = LinkedBlockingQueue<JSONObject>()
        // Emits with an acknowledgement callback and keeps the first argument of the server's
        // reply.
        beto!!.emit(ev, arrayOf<Any>(d)) { a -> respuesta.add(a[0] as JSONObject) }
        // Waits up to 10 s for that acknowledgement.
        return respuesta.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("sin acuse de $ev")
    }

    /** Beto manda su descripción (escrita a mano, una línea de audio). */
    private fun senal(sesion: String, tipo: String, sdpTipo: String) {
        // Minimal SDP with a single audio line and CRLF line ends; between uses only the session
        // and the description type change.
        val sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n"
        beto!!.emit("voz:senal", JSONObject().put("sesion", sesion).put("tipo", tipo)
            .put("datos", JSONObject().put("type", sdpTipo).put("sdp", sdp)))
    }
}
