/*
 * Robolectric tests of device registration against ServidorPrueba. A session passed from the page
 * through PuenteJs supplies the pass, the API base and user id 8. A new FCM token is then posted
 * to the server. If the server refuses the pass, the registration stays pending and an alarm for
 * CentinelaReceiver is set. At boot ArranqueReceiver tries again, and a fired sentinel sets a new
 * alarm while the work is still pending. Results are checked through hastaQue conditions, not
 * right after the call.
 */
package mx.jalsanix.viper.push

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import com.google.firebase.FirebaseApp
import java.net.URL
import mx.jalsanix.viper.ServidorPrueba
import mx.jalsanix.viper.hastaQue
import mx.jalsanix.viper.core.PuenteJs
import mx.jalsanix.viper.core.Registro
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Registro del aparato: token nuevo, rechazo, centinela y arranque. */
@RunWith(RobolectricTestRunner::class)
class RegistroDispositivoTest {
    private val base = ServidorPrueba.arrancar()
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarmas get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * The page session JSON: the pass as token, the test server as both API and voice base, and
     * user 8, which comes back as the usuario field.
     */
    private fun sesionDeLaPagina(pase: String) = PuenteJs(app, Registro.sesion) { Registro.voz }
        .sesion("""{"token":"$pase","api":"$base","vozUrl":"$base","perfil":{"jalsanix_id":8}}""")

    /**
     * Only alarms whose PendingIntent targets CentinelaReceiver count as sentinels.
     */
    private fun centinelas() = alarmas.scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == CentinelaReceiver::class.java.name }


    @Test fun tokenNuevoSeRegistraYUnRechazoQuedaPendiente() {
        val pase = ServidorPrueba.pase("sid-beto")
        sesionDeLaPagina(pase)
        val fcm = Robolectric.buildService(ViperFcmService::class.java).create().get()
        fcm.onNewToken("token-beto-1")
        // Reads the server's list of registered devices until one has this token, user 8 and
        // platform android.
        hastaQue {
            val l = JSONArray(URL("$base/test/dispositivos").readText())
            (0 until l.length()).map { l.getJSONObject(it) }
                .any { it.getString("token") == "token-beto-1" && it.getInt("usuario") == 8 && it.getString("plataforma") == "android" }
        }
        // A success leaves nothing pending and sets no sentinel.
        assertFalse(RegistroDispositivo.hayPendiente(app))
        assertEquals(emptyList<Any>(), centinelas())
        // The stored token is also returned to the page through fcmToken.
        assertEquals("token-beto-1", PuenteJs(app, Registro.sesion) { Registro.voz }.fcmToken())

        // Un pase que el servidor no acepta (4xx): queda pendiente y se programa el centinela.
        sesionDeLaPagina("pase.no.valido")
        fcm.onNewToken("token-beto-2")
        hastaQue { centinelas().isNotEmpty() }
        assertEquals(true, RegistroDispositivo.hayPendiente(app))
    }

    @Test fun arranqueYCentinelaVuelvenAIntentar() {
        // El arranque de la app levanta Firebase con los datos de strings.xml y los registradores del manifiesto.
        assertEquals("viper-pruebas", FirebaseApp.getInstance().options.projectId)

        ArranqueReceiver.habilitar(app)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, ArranqueReceiver::class.java)))
        // Sends the boot broadcast to the enabled receiver, which starts a registration attempt.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Aquí Google no da token: el registro queda pendiente y el centinela lo vuelve a intentar.
        hastaQue { centinelas().isNotEmpty() }
        assertEquals(true, RegistroDispositivo.hayPendiente(app))

        alarmas.fireAlarm(centinelas().single())
        // Firing the sentinel uses up its alarm; the retry fails again and sets a new one.
        assertEquals(emptyList<Any>(), centinelas())
        hastaQue { centinelas().isNotEmpty() }
    }
}
