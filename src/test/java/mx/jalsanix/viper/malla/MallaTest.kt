/*
 * Runs the mesh feature end to end under Robolectric: the Compose screen of MallaActivity,
 * MallaService and the shared Malla state. A second phone is simulated inside the test with its
 * own Nearby connections client and Relevo. Robolectric only records service starts, so the tests
 * build MallaService themselves with the intents the app asked for. They then wait on Malla.ui
 * through hasta, which idles the main looper between checks. After each test, apagar stops the
 * simulated phones, turns the mesh off and resets the stored mesh settings.
 */
package mx.jalsanix.viper.malla

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.malla.nucleo.Cuerpos
import mx.jalsanix.viper.malla.nucleo.Paquete
import mx.jalsanix.viper.malla.nucleo.Relevo
import mx.jalsanix.viper.malla.nucleo.Tipo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Lo que contesta el aparato sobre Play services: aquí, que los tiene. */
@Implements(GoogleApiAvailability::class)
class SombraPlay {
    /**
     * Robolectric calls this instead of the library method in every test class that lists
     * SombraPlay as a shadow, so every availability check gets ConnectionResult.SUCCESS.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

/**
 * Registers SombraPlay for every test here, so any check on Play services availability passes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SombraPlay::class])
class MallaTest {
    /**
     * This rule hosts no content of its own. It finds the Compose nodes of whichever activity
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each simulated phone adds itself here from its init block, so apagar can stop all of their
     * endpoints.
     */
    private val telefonos = ArrayList<Telefono>()

    /** El otro teléfono, que el test maneja a mano por el aire de stubs/nearby. */
    inner class Telefono(yo: Int, private val nombre: String, servicio: String = Malla.SERVICIO) {
        val cliente = Nearby.getConnectionsClient(app)
        // Every frame this phone sends or receives goes through this Relevo, which is keyed by yo.
        // Non-null results of alLlegar are the packets collected in llegados.
        val relevo = Relevo(yo)
        val llegados = CopyOnWriteArrayList<Paquete>()
        // Written by the connection callbacks and read by the test thread. It is null while there
        // is no connection.
        @Volatile var ep: String? = null
        // Relevo's outlet: wraps each outgoing frame in a bytes payload for the given endpoint.
        private val salida = object : Relevo.Salida {
            override fun enviar(vecino: String, datos: ByteArray) { cliente.sendPayload(vecino, Payload.fromBytes(datos)) }
        }
        private val carga = object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) {
                // Locks the Relevo, as emitir does, so a received payload and a send from the test
                // never run through it at once. !! fails on a payload that is not bytes.
                synchronized(relevo) { relevo.alLlegar(endpointId, payload.asBytes()!!, listOf(endpointId), salida) }?.let { llegados += it }
            }
            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
        }
        private val ciclo = object : ConnectionLifecycleCallback() {
            // Accepts every connection request at once, with no checks on this side.
            override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) { cliente.acceptConnection(endpointId, carga) }
            // The resolution is not read: any result records the endpoint and sends a HOLA_DIRECTO
            // with this phone's name. That greeting is how it appears by name in cercanos.
            override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
                ep = endpointId
                emitir(Tipo.HOLA_DIRECTO, Cuerpos.hola(Cuerpos.Hola(nombre, 80, 0.0, 0.0)))
            }
            // With no endpoint, later emitir calls go to no one.
            override fun onDisconnected(endpointId: String) { ep = null }
        }
        init {
            telefonos += this
            // Advertises under yo as decimal text with P2P_CLUSTER. The service id defaults to
            // Malla.SERVICIO.
            cliente.startAdvertising(yo.toString(), servicio, ciclo, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        }
        // Sends only to the current endpoint. Before a connection or after a disconnect,
        // listOfNotNull gives an empty list and nothing leaves.
        fun emitir(tipo: Tipo, cuerpo: ByteArray) = synchronized(relevo) { relevo.emitir(tipo, cuerpo, listOfNotNull(ep), salida) }
        // Returns the packets of one type in arrival order, as a snapshot of the copy-on-write
        // list.
        fun de(tipo: Tipo) = llegados.filter { it.tipo == tipo }
    }

    /**
     * Polls cond every 20 ms for up to 10 s of wall time. It idles the main looper before each
     * deadline check so posted main-thread work can run, and fails with que when time runs out.
     */
    private fun hasta(que: String, cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > fin) fail("no pasó: $que")
            Thread.sleep(20)
        }
    }

    /**
     * Grants every permission in PermisosMalla.necesarios and turns the shadow Bluetooth adapter
     * on or off. These are the two things the screen asks the user to fix.
     */
    private fun listos(bluetooth: Boolean = true) {
        shadowOf(app).grantPermissions(*PermisosMalla.necesarios().toTypedArray())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth)
    }

    /** Arranca el servicio como lo haría el sistema con el intent que pidió la app. */
    private fun servicio(intent: Intent = Intent(app, MallaService::class.java)) =
        Robolectric.buildService(MallaService::class.java, intent).create().startCommand(0, 1)

    /**
     * Gives one "title|text" string per posted notification for contains checks. A missing extra
     * shows as "null".
     */
    private fun avisos() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}|${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }

    /**
     * Cuts the simulated phones, turns the mesh off with reason "mano" and waits for it. Then it
     * resets the pin, the name and mallaSaltos to 3. That is the value the settings step later
     * raises to 4, and unPinDistintoNoSeJunta leaves a pin behind.
     */
    @After fun apagar() {
        telefonos.forEach { it.cliente.stopAllEndpoints() }
        Malla.apagar("mano")
        hasta("apagada") { !Malla.encendida }
        Registro.almacen.run { mallaPin = ""; mallaNombre = ""; mallaSaltos = 3 }
    }

    @Test fun laMallaConOtroTelefono() {
        listos()
        val audio = CopyOnWriteArrayList<Int>()
        // Adds up the size of every buffer written to an AudioTrack, so the test can check that
        // the neighbour's voice was played.
        ShadowAudioTrack.addAudioDataListener { _, datos, _ -> audio += datos.size }
        ActivityScenario.launch(MallaActivity::class.java)
        // Flipping the switch only requests MallaService. Robolectric records the request without
        // running it, so servicio starts the service with that same intent.
        compose.onNode(isToggleable()).performClick()
        val pedido = shadowOf(app).nextStartedService
        assertEquals(MallaService::class.java.name, pedido.component?.className)
        val svc = servicio(pedido)
        hasta("buscando") { Malla.ui.value.fase == "buscando" }

        // El otro teléfono aparece entre los cercanos, por la pantalla.
        val vecina = Telefono(Int.MAX_VALUE, "Vecina")
        // The neighbour must appear in cercanos marked directo, be counted in directos, and show
        // on screen.
        hasta("vecina directa") { Malla.ui.value.cercanos.any { it.nombre == "Vecina" && it.directo } }
        assertEquals(1, Malla.ui.value.directos)
        compose.onNodeWithText("Vecina").assertExists()

        // Alerta, texto y pánico desde la pantalla llegan a la vecina como paquetes que se leen.
        val campo = compose.onNode(hasSetTextAction()).performScrollTo()
        // The extra spaces check that the alert text is trimmed: the neighbour reads "Viene la
        // patrulla".
        campo.performTextInput("  Viene la patrulla ")
        compose.onNode(hasText("Alerta") and hasClickAction()).performScrollTo().performClick()
        // Each send must leave the field empty, since performTextInput appends and the three texts
        // arrive separate.
        campo.performTextInput("Hola a todos")
        compose.onNode(hasText("Enviar") and hasClickAction()).performScrollTo().performClick()
        campo.performTextInput("Ayuda")
        // Holds the panic button for 2600 ms of event time. The text typed just before, "Ayuda",
        // goes out as the panic's text.
        compose.onNodeWithText("Mantén para pánico").performScrollTo().performTouchInput { down(center); advanceEventTime(2600); up() }
        // Expects two ALERTA packets and one TEXTO. The panic travels as an ALERTA with panico
        // set, not as its own type.
        hasta("tres paquetes") { vecina.de(Tipo.ALERTA).size == 2 && vecina.de(Tipo.TEXTO).size == 1 }
        // Destructured in arrival order, so the plain alert must reach the neighbour before the
        // panic.
        val (alerta, panico) = vecina.de(Tipo.ALERTA).map { Cuerpos.leerAlerta(it.cuerpo)!! }
        assertEquals("Viene la patrulla" to false, alerta.texto to alerta.panico)
        assertEquals("Ayuda" to true, panico.texto to panico.panico)
        assertEquals("Hola a todos", Cuerpos.leerTexto(vecina.de(Tipo.TEXTO)[0].cuerpo)!!.texto)
        hasta("pánico activo") { Malla.ui.value.panicoActivo }
        compose.onNode(hasText("Terminar pánico") and hasClickAction()).performScrollTo().performClick()
        hasta("fin del pánico") { vecina.de(Tipo.FIN_PANICO).isNotEmpty() }
        // Ending the panic sends a FIN_PANICO with the same panicoId as the panic alert, which is
        // how the two are paired.
        assertEquals(panico.panicoId, Cuerpos.leerFinPanico(vecina.de(Tipo.FIN_PANICO)[0].cuerpo)!!.panicoId)

        // Lo de la vecina: alerta y texto a la bitácora y a un aviso; su voz, a VozEntrante.
        vecina.emitir(Tipo.ALERTA, Cuerpos.alerta(Cuerpos.Alerta(false, "Se fue la luz", 0.0, 0.0, 0L)))
        vecina.emitir(Tipo.TEXTO, Cuerpos.texto(Cuerpos.Texto("¿Todos bien?")))
        // 3200 bytes cycling through 0..6. The same block serves as the start packet and as each
        // voice packet.
        val pcm = ByteArray(3200) { (it % 7).toByte() }
        // VOZ_INICIO already carries audio. With five VOZ packets after it, six blocks are played:
        // 6 × 3200 = 19200 bytes, the total checked below.
        vecina.emitir(Tipo.VOZ_INICIO, pcm)
        hasta("habla la vecina") { Malla.ui.value.habla == "Vecina" }
        repeat(5) { vecina.emitir(Tipo.VOZ, pcm) }
        vecina.emitir(Tipo.VOZ_FIN, ByteArray(0))
        hasta("voz tocada") { audio.sum() >= 6 * 3200 }
        hasta("voz en la bitácora") { Malla.ui.value.eventos.any { it.tipo == "voz" && it.de == "Vecina" } }
        // Once VOZ_FIN has been handled, habla is back to null.
        assertNull(Malla.ui.value.habla)
        assertTrue(avisos().toString(), "Alerta de Vecina|Se fue la luz" in avisos() && "Mensaje de Vecina|¿Todos bien?" in avisos())
        // Lets Compose finish recomposing before the event texts are looked up on screen.
        compose.waitForIdle()
        compose.onNodeWithText("Se fue la luz", substring = true).assertExists()
        compose.onNodeWithText("¿Todos bien?", substring = true).assertExists()

        // Lo que la página lee.
        val estado = JSONObject(Malla.estadoJson())
        // Malla.estadoJson and Malla.eventosJson give the same state the screen shows. fase reads
        // "conectada" now that the neighbour is linked.
        assertEquals("conectada", estado.getString("fase"))
        assertEquals("Vecina", estado.getJSONArray("cercanos").getJSONObject(0).getString("nombre"))
        val eventos = JSONArray(Malla.eventosJson(app))
        assertTrue((0 until eventos.length()).map { eventos.getJSONObject(it) }.any { it.getString("texto") == "¿Todos bien?" && it.getString("de") == "Vecina" })

        // Ajustes: se guardan y la malla se reinicia con ellos (la vecina oye el nombre nuevo).
        compose.onNode(hasText("Ajustes") and hasClickAction()).performScrollTo().performClick()
        // performTextReplacement swaps the whole field, so the old name does not stay in front of
        // the new one.
        compose.onNodeWithText("Tu nombre en la malla").performScrollTo().performTextReplacement("Doña Rosa")
        // One press takes mallaSaltos from 3 to 4.
        compose.onNode(hasText("+") and hasClickAction()).performScrollTo().performClick()
        compose.onNode(hasText("Guardar") and hasClickAction()).performScrollTo().performClick()
        // Guardar writes to Registro.almacen at once, so this check does not wait.
        assertEquals("Doña Rosa" to 4, Registro.almacen.mallaNombre to Registro.almacen.mallaSaltos)
        // The restart shows on the neighbour's side as a new HOLA_DIRECTO carrying the new name.
        hasta("nombre nuevo") { vecina.de(Tipo.HOLA_DIRECTO).any { Cuerpos.leerHola(it.cuerpo)!!.nombre == "Doña Rosa" } }

        // "Apagar" en la notificación la baja con su motivo y el servicio se va.
        val apagarPi = shadowOf(svc.get()).lastForegroundNotification.actions.first { it.title == "Apagar" }.actionIntent
        // Feeds the service the intent saved in the notification's "Apagar" PendingIntent, as
        // tapping it would.
        svc.withIntent(shadowOf(apagarPi).savedIntent).startCommand(0, 2)
        // Turning off also requests one more service start. peekNextStartedService sees that
        // request without consuming it.
        hasta("apagada a mano") { !Malla.encendida && Malla.ui.value.motivoApagado == "mano" && shadowOf(app).peekNextStartedService() != null }
        val detener = shadowOf(app).nextStartedService
        // That request carries ACCION_DETENER. Handed back to the service, it makes the service
        // stop itself.
        assertEquals(MallaService.ACCION_DETENER, detener.action)
        svc.withIntent(detener).startCommand(0, 3)
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        assertFalse(JSONObject(Malla.estadoJson()).getBoolean("encendida"))
    }

    /**
     * Starts with Bluetooth off and no permissions. The screen offers both fixes and the switch
     * starts nothing. Granting permissions alone still leaves it blocked. "Prender Bluetooth"
     * opens the system's ACTION_REQUEST_ENABLE request.
     */
    @Test fun sinPermisosOBluetoothMuestraComoArreglarloYNoArranca() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        ActivityScenario.launch(MallaActivity::class.java)
        compose.onNodeWithText("Dar permisos").assertExists()
        compose.onNodeWithText("Prender Bluetooth").assertExists()
        compose.onNode(isToggleable()).performClick()
        assertNull(shadowOf(app).nextStartedService)
        listos(bluetooth = false)
        compose.onNode(isToggleable()).performClick()
        assertNull(shadowOf(app).nextStartedService)
        compose.onNodeWithText("Prender Bluetooth").performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).nextStartedActivity.action)
        assertFalse(Malla.encendida)
    }

    @Test fun seApagaSolaPorInternetTiempoYBateria() {
        // idleFor on the shadow main looper moves Robolectric's clock forward and runs whatever
        // was posted for that span.
        val reloj = shadowOf(Looper.getMainLooper())
        val red = ShadowNetwork.newInstance(7)
        // INTERNET plus VALIDATED is the capability set passed in to report that internet is back.
        val conInternet = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Each round starts the service again and waits for Malla.encendida.
        fun encender() { servicio(); hasta("encendida") { Malla.encendida } }
        // Calls a new CallbackInternet directly: onLost reports losing the network, and
        // onCapabilitiesChanged with conInternet reports getting it back.
        fun internet(vuelve: Boolean) {
            val cb = CallbackInternet()
            if (vuelve) cb.onCapabilitiesChanged(red, conInternet) else cb.onLost(red)
        }

        // Vuelve internet: se ofrece mantenerla; mantenida, no se apaga.
        encender()
        // A loss followed by a return is what raises internetVuelve.
        internet(false); internet(true)
        hasta("internet de vuelta") { Malla.ui.value.internetVuelve }
        // ACCION_MANTENER clears the offer, and three minutes later the mesh is still on.
        servicio(Intent(app, MallaService::class.java).setAction(MallaService.ACCION_MANTENER))
        hasta("mantenida") { !Malla.ui.value.internetVuelve }
        reloj.idleFor(Duration.ofMinutes(3)); Thread.sleep(200)
        assertTrue(Malla.encendida)
        Malla.apagar("mano"); hasta("apagada") { !Malla.encendida }

        // Sin mantenerla, se apaga por internet tras la gracia.
        encender()
        internet(false); internet(true)
        hasta("internet de vuelta") { Malla.ui.value.internetVuelve }
        // Without ACCION_MANTENER, the same three minutes end with motivoApagado "internet".
        reloj.idleFor(Duration.ofMinutes(3))
        hasta("apagada por internet") { Malla.ui.value.motivoApagado == "internet" }

        // A las seis horas.
        encender()
        // Six hours and one minute of looper time end the session with reason "tiempo".
        reloj.idleFor(Duration.ofHours(6).plusMinutes(1))
        hasta("apagada por tiempo") { Malla.ui.value.motivoApagado == "tiempo" }

        // Con la batería baja y sin cargar.
        encender()
        val bm = app.getSystemService(BatteryManager::class.java)
        // Sets capacity to 5 and not charging. Eleven seconds of looper time are then enough for
        // the mesh to turn off with reason "bateria".
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 5)
        shadowOf(bm).setIsCharging(false)
        reloj.idleFor(Duration.ofSeconds(11))
        hasta("apagada por batería") { Malla.ui.value.motivoApagado == "bateria" }
    }

    /**
     * Stores a mallaPin that the simulated phone knows nothing of. Half a second later no
     * connection result has reached the phone (ep stays null), and cercanos is still empty.
     */
    @Test fun unPinDistintoNoSeJunta() {
        Registro.almacen.mallaPin = "4321"
        servicio()
        hasta("buscando") { Malla.ui.value.fase == "buscando" }
        val ajena = Telefono(Int.MAX_VALUE, "Ajena")
        Thread.sleep(500)
        assertNull(ajena.ep)
        assertTrue(Malla.ui.value.cercanos.isEmpty())
    }
}
