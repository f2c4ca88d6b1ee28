/*
 * Robolectric test of replying from a chat notice. Two chat pushes post notices for senders 8 and
 * 99. A reply is then sent the way the system delivers RemoteInput to the Responder action. With
 * the stored pass revoked but the site cookie set, the reply to 8 reaches the test server's chat
 * and is added to the notice's conversation. The reply to 99, a contact the chat does not know,
 * shows the failure text instead and offers the actions again.
 */
package mx.jalsanix.viper.push

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import java.net.URL
import mx.jalsanix.viper.R
import mx.jalsanix.viper.ServidorPrueba
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.PuenteJs
import mx.jalsanix.viper.core.Registro
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Responder desde el aviso, contra el chat del servidor de pruebas. */
@RunWith(RobolectricTestRunner::class)
class RespuestaRapidaTest {
    private val base = ServidorPrueba.arrancar()
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    private fun aviso(de: Long): Notification? = shadowOf(nm).getNotification(AvisoMensaje.idDe(de))
    /**
     * Text of the last message in the notice's MessagingStyle; null if there is no notice, no
     * style or no message.
     */
    private fun ultima(de: Long) = aviso(de)?.let {
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it)?.messages?.lastOrNull()?.text?.toString()
    }

    /** Escribe en el aviso, como lo entrega el sistema: RemoteInput en el PendingIntent de "Responder". */
    private fun responder(de: Long, texto: String) {
        // The first action is the Responder action that holds the RemoteInput.
        val accion = aviso(de)!!.actions[0]
        val datos = Intent()
        RemoteInput.addResultsToIntent(accion.remoteInputs, datos,
            Bundle().apply { putCharSequence(AvisoMensaje.CLAVE_RESPUESTA, texto) })
        // Sending with datos fills the PendingIntent with the typed reply before it fires.
        accion.actionIntent.send(app, 0, datos)
        shadowOf(app.mainLooper).idle()
    }

    /**
     * Checks up to 300 times, 50 ms apart, about 15 seconds in all, then fails.
     */
    private fun esperar(que: () -> Boolean) {
        repeat(300) { if (que()) return; Thread.sleep(50) }
        throw AssertionError("no pasó a tiempo")
    }

    @Test fun respuestaLlegaAlChatYFalloDaReintento() {
        // La página dejó un pase que el chat ya no acepta; la sesión del sitio sigue viva.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().setCookie(Config.SITIO, "EXCLIVIA_SID=sid-ana")
        PuenteJs(app, Registro.sesion) { Registro.voz }
            .sesion("""{"token":"pase.ya.revocado","api":"$base","vozUrl":"$base","perfil":{"jalsanix_id":7}}""")
        val fcm = Robolectric.buildService(ViperFcmService::class.java).create().get()
        for (de in listOf("8", "99")) {
            fcm.onMessageReceived(RemoteMessage.Builder("viper@fcm.googleapis.com")
                .setData(mapOf("tipo" to "chat_mensaje", "de" to de, "nombre" to "Beto", "texto" to "¿dónde estás?")).build())
        }

        responder(8, "voy para allá")
        esperar { ultima(8) == "voy para allá" }
        val guardados = JSONArray(URL("$base/test/mensajes").readText())
        // The newest stored message must come from user 7, the profile id, with the typed text.
        val m = (0 until guardados.length()).map { guardados.getJSONObject(it) }.last()
        assertEquals(listOf(7, "voy para allá"), listOf(m.getInt("de"), m.getString("content")))

        // Con quien el chat no conoce, el aviso dice que falló y deja volver a intentar.
        responder(99, "hola")
        esperar { ultima(99) == app.getString(R.string.resp_fallo) }
        // After the failure the notice offers Responder and a thumbs-up again.
        assertEquals(listOf(app.getString(R.string.resp_responder), "👍"), aviso(99)!!.actions.map { it.title.toString() })
    }
}
