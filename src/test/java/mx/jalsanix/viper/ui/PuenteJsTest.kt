/*
 * Calls each method of the page bridge in turn, with the JSON shapes the page sends. Each time it
 * checks that the effect lands where it belongs: tone settings, speech, keeping the screen on,
 * logging, notifications, the radio and location services, the mesh screen and the location
 * permission. The calls run in order on one activity, so each later check depends on the earlier
 * calls having left the app in a known state.
 */
package mx.jalsanix.viper.ui

import android.Manifest
import android.app.NotificationManager
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import mx.jalsanix.viper.core.TonosAviso
import mx.jalsanix.viper.malla.MallaActivity
import mx.jalsanix.viper.radio.RadioService
import mx.jalsanix.viper.ubicacion.UbicacionService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech

/** Las llamadas de la página, por el objeto `__viperNativo` tal como ella lo llama. */
@RunWith(RobolectricTestRunner::class)
class PuenteJsTest {
    @After fun cerrar() = Capa.cerrar()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun cadaLlamadaDeLaPaginaLlegaASuParte() {
        val act = abrirPrincipal().get()
        val puente = act.puente

        // Before any other call, the bridge reports phase "apagado".
        assertEquals("apagado", JSONObject(puente.estado()).getString("fase"))

        // Person 8 gets "gong" and anyone else, such as 9, falls back to the general "gota". The
        // entry keyed "x" is not a numeric id and must not stop the rest from applying.
        puente.tonos("""{"general":"gota","personas":{"8":"gong","x":"gong"}}""")
        assertEquals("gong", TonosAviso.de(act, 8))
        assertEquals("gota", TonosAviso.de(act, 9))

        puente.hablar("Alerta en la calle 5")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
        // hablar runs before the engine is ready. Init success is fired by hand here, and only
        // then must the text have been spoken, so the text waits for init.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Alerta en la calle 5", shadowOf(tts).lastSpokenText)

        puente.pantalla(true)
        Capa.pasar()
        // The flag is tested with a bitwise and, so other window flags don't affect the result.
        assertTrue(act.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        Capa.pasar(121_000)   // la página no la renovó: se suelta sola
        assertEquals(0, act.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        puente.log("hola desde la página")
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("web: hola desde la página") })

        puente.aviso("""{"tipo":"mensaje","de":8,"nombre":"Beto","texto":"¿Ya llegaste?"}""")
        Capa.pasar()
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty())

        // Clearing first leaves in the queue only the services that the two calls below start.
        shadowOf(app).clearStartedServices()
        puente.radio("""{"canales":2,"nombre":"Vecinos","oyendo":true}""")
        puente.ubicacion("""{"on":true,"modo":"preciso","nombre":"Ana"}""")
        Capa.pasar()
        // The queue is drained to a list because the order in which the two services start is not
        // checked.
        val servicios = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(RadioService::class.java.name in servicios && UbicacionService::class.java.name in servicios)

        puente.malla()
        Capa.pasar()
        assertEquals(MallaActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        puente.ubicacionPermiso()
        Capa.pasar()
        // The location permission request must ask for fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(act).lastRequestedPermission.requestedPermissions[0])
    }
}
