/*
 * Exercises location sharing against the test server. The bridge hands over a session and sharing
 * settings, compartirComo builds UbicacionService from the start it requested, and fijo feeds
 * simulated GPS fixes. The server's view (stored positions, mode changes, status codes) is read
 * over HTTP, while puente.ubicacionEstado reports the app's own state. Tests that change an
 * account's state on the server restore it in finally blocks.
 */
package mx.jalsanix.viper.ubicacion

import mx.jalsanix.viper.ServidorPrueba.pase
import mx.jalsanix.viper.hastaQue

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import mx.jalsanix.viper.ServidorPrueba
import mx.jalsanix.viper.core.PuenteJs
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.core.VozApagada
import mx.jalsanix.viper.push.ViperFcmService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class UbicacionTest {
    private lateinit var base: String
    private lateinit var app: Application
    private lateinit var puente: PuenteJs
    private lateinit var lm: LocationManager
    /**
     * Grows by 20 on each fijo call and is never reset within a test, so successive fixes never
     * share an elapsed time.
     */
    private var segundos = 0L
    /**
     * Replaced by each compartirComo, which destroys the previous controller first.
     */
    private var servicio: ServiceController<UbicacionService>? = null

    @Before fun antes() {
        base = ServidorPrueba.arrancar()
        app = RuntimeEnvironment.getApplication()
        puente = PuenteJs(app, Registro.sesion) { VozApagada }
        // Fine location is granted and GPS enabled so the service can request updates at all.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After fun despues() { servicio?.destroy() }

    @Test fun compartirEnviaLasLecturasYObedeceAlServidor() {
        val s = compartirComo("sid-ana", base).get()
        assertEquals("Compartiendo tu ubicación con Beto", texto(shadowOf(s).lastForegroundNotification))
        fijo(20.101, -103.1)
        // User 7 is the account the sharing session belongs to, the same id modoDeAna targets.
        hastaQue { posiciones(7).any { it.getDouble("lat") == 20.101 } }
        val e = JSONObject(puente.ubicacionEstado())
        assertTrue(e.getBoolean("on"))
        assertEquals(20.101, e.getJSONObject("ultima").getDouble("lat"), 0.0)
        assertTrue(e.getJSONObject("ultima").getLong("at") > 0)

        // Un seguidor pide "preciso": el siguiente lote lo trae y el GPS se pide más seguido.
        try {
            // The other session sets preciso for user 7. The app learns this with its next upload,
            // hence a new fix and 61 s of clock.
            assertEquals(200, modoDeAna("preciso"))
            fijo(20.102, -103.1)
            correr(61)
            hastaQue { JSONObject(puente.ubicacionEstado()).getString("modo") == "preciso" }
            // The last GPS request must ask for updates at least 2500 ms apart in preciso.
            assertEquals(2_500L, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).last().minUpdateIntervalMillis)

            // "apagado": suelta el GPS ya y baja el servicio tras la gracia.
            assertEquals(200, modoDeAna("apagado"))
            fijo(20.103, -103.1)
            // The GPS listeners must drop within the 11 s, but the service stops itself only after
            // a further two-minute grace, and then motivo reads nadie.
            correr(11)
            hastaQue { shadowOf(lm).getLocationUpdateListeners().isEmpty() }
            assertFalse(shadowOf(s).isStoppedBySelf)
            correr(121)
            assertTrue(shadowOf(s).isStoppedBySelf)
            assertEquals("nadie", JSONObject(puente.ubicacionEstado()).getString("motivo"))
        } finally {
            // Puts user 7 back in normal mode for later tests.
            modoDeAna("normal")
        }
    }

    @Test fun sinRedGuardaYSinPlanOApagadoSeApaga() {
        // Sin red la lectura se queda en la cola (en disco) y sale cuando vuelve la red.
        compartirComo("sid-ana", "http://localhost:1")
        fijo(20.201, -103.2)
        // A fresh Posiciones instance loads the on-disk queue each time, so the count reflects
        // what was saved.
        hastaQue { Posiciones(app).apply { cargar() }.tamano == 1 }
        // The API now points at the live server, but the second fix must still wait for the retry.
        Registro.almacen.ubicApi = base
        // Otra lectura no se salta la espera tras el fallo: se encola y sale con el reintento o la red.
        fijo(20.2015, -103.2)
        hastaQue { Posiciones(app).apply { cargar() }.tamano == 2 }
        // After half a second of real time, the second fix must still be missing from the server.
        Thread.sleep(500)
        assertTrue(posiciones(7).none { it.getDouble("lat") == 20.2015 })
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Reporting the network as available to every registered callback must trigger sending the
        // queue.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        hastaQue { posiciones(7).any { it.getDouble("lat") == 20.201 } }
        hastaQue { Posiciones(app).apply { cargar() }.tamano == 0 }

        // Sin plan (Ciro): 402, se apaga.
        var s = compartirComo("sid-ciro", base).get()
        fijo(20.202, -103.2)
        hastaQue { shadowOf(s).isStoppedBySelf }
        assertEquals("plan", UbicacionService.motivo)
        assertFalse(JSONObject(puente.ubicacionEstado()).getBoolean("on"))

        // "Pausar" en el aviso: se le dice al servidor, que después contesta 503 (apagado).
        s = compartirComo("sid-ana", base).get()
        // The intent behind the Pausar action is replayed below as start command 2.
        val pausar = shadowOf(s).lastForegroundNotification.actions.single { it.title == "Pausar" }
        try {
            servicio!!.withIntent(shadowOf(pausar.actionIntent).savedIntent).startCommand(0, 2)
            assertEquals("pausa", UbicacionService.motivo)
            // After the pause, uploads for this account must get a 503; this is polled until they
            // do.
            hastaQue { post("/voz/api/ubicacion", pase("sid-ana"), JSONObject().put("lecturas", JSONArray())) == 503 }
            s = compartirComo("sid-ana", base).get()
            fijo(20.203, -103.2)
            hastaQue { shadowOf(s).isStoppedBySelf }
            assertEquals("apagado", UbicacionService.motivo)
        } finally {
            // Turns sharing back on at the server for later tests.
            post("/voz/api/ubicacion/compartir", pase("sid-ana"), JSONObject().put("on", true))
        }
    }

    @Test fun losAvisosDelPushDicenLoSuyo() {
        // A separate FCM service instance; each location push must post a notice whose title and
        // text are checked together.
        val fcm = Robolectric.buildService(ViperFcmService::class.java).create().get()
        fun push(vararg d: Pair<String, String>) =
            fcm.onMessageReceived(RemoteMessage.Builder("viper@fcm").setData(mapOf(*d)).build())
        push("tipo" to "ubic_peticion", "cuenta" to "3", "dueno_nombre" to "Ana Ruiz")
        push("tipo" to "ubic_evento", "cuenta" to "3", "evento" to "llegada", "texto" to "Beto llegó a Casa", "user_id" to "8")
        // Tomorrow's date must read as mañana, while the fixed date shows only day and month, and
        // an empty name becomes Sin nombre.
        push("tipo" to "ubic_ruta", "cuenta" to "3", "ruta_id" to "5", "nombre" to "Centro",
            "fecha" to LocalDate.now().plusDays(1).toString())
        push("tipo" to "ubic_ruta", "cuenta" to "3", "ruta_id" to "6", "nombre" to "", "fecha" to "2031-03-05")
        // Joins title and text with " | ", keeps only the three location notice kinds, and uses a
        // set so posting order does not matter.
        fun avisos() = app.getSystemService(NotificationManager::class.java).activeNotifications
            .map { it.notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString() + " | " + texto(it.notification) }
            .filter { it.startsWith("Te piden") || it.startsWith("Aviso de ub") || it.startsWith("Ruta") }.toSet()
        assertEquals(setOf(
            "Te piden tu ubicación | Ana Ruiz quiere ver dónde estás. Toca para contestar.",
            "Aviso de ubicación | Beto llegó a Casa",
            "Ruta nueva | «Centro» para mañana",
            "Ruta nueva | «Sin nombre» para el 5 de marzo",
        ), avisos())
        // limpiar must remove all of these notices.
        AvisoUbicacion.limpiar(app)
        assertTrue(avisos().isEmpty())
    }

    // --- ayudantes ---

    /** La página da la sesión y prende la ubicación para Beto; el servicio sube. */
    private fun compartirComo(sid: String, api: String): ServiceController<UbicacionService> {
        puente.sesion(JSONObject().put("token", pase(sid)).put("vozUrl", base).put("vozPath", "/voz/socket.io").toString())
        puente.ubicacion(JSONObject().put("on", true).put("modo", "normal").put("api", api).put("nombre", "Beto").toString())
        shadowOf(Looper.getMainLooper()).idle()
        // (otras partes de la app pueden haber subido sus servicios al cambiar la sesión)
        val i = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == UbicacionService::class.java.name }
        // Destroys the previous controller before building the new one from the requested intent,
        // with startId 1.
        servicio?.destroy()
        return Robolectric.buildService(UbicacionService::class.java, i).create().startCommand(0, 1).also { servicio = it }
    }

    /** Una lectura del GPS, 20 s después de la anterior. */
    private fun fijo(lat: Double, lng: Double) {
        // Each fix has 8 m accuracy, the current wall time, and an elapsed realtime taken from
        // segundos.
        segundos += 20
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = segundos * 1_000_000_000L
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun correr(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    /**
     * Posted with the other account's token, acting as a follower of user 7.
     */
    private fun modoDeAna(modo: String) =
        post("/voz/api/ubicacion/modo", pase("sid-beto"), JSONObject().put("usuario", 7).put("modo", modo))

    private fun posiciones(usuario: Int): List<JSONObject> {
        // Reads every stored position from the test server and keeps one user's entries.
        val a = JSONArray(URL("$base/test/posiciones").readText())
        return (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getInt("usuario") == usuario }
    }

    /**
     * Returns the HTTP status; reading responseCode sends the request, and a 4xx or 5xx status
     * comes back as a number instead of an exception.
     */
    private fun post(ruta: String, token: String, cuerpo: JSONObject): Int {
        val c = URL(base + ruta).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
        return c.responseCode.also { c.disconnect() }
    }

    private fun texto(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
}
