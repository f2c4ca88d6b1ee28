/*
 * Robolectric tests of a panic raised from chat text. AlertaPanico.detectar reads the marker, the
 * name, the note and the map coordinates. A chat push through ViperFcmService starts a looping
 * alarm siren at maximum alarm volume and posts an ongoing full-screen notice instead of the
 * normal message notice. It also opens PanicoActivity, whose buttons open the map or the chat, or
 * clear it all. A panic sent from the page through PuenteJs.aviso opens the same screen.
 */
package mx.jalsanix.viper.panico

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import android.media.MediaPlayer
import com.google.firebase.messaging.RemoteMessage
import java.lang.ref.WeakReference
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.PuenteJs
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.push.AvisoMensaje
import mx.jalsanix.viper.push.ViperFcmService
import mx.jalsanix.viper.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Pánico desde el chat: detección, sirena, aviso a pantalla completa, pantalla roja y quitarlo. */
@RunWith(RobolectricTestRunner::class)
class AlertaPanicoTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val am get() = app.getSystemService(AudioManager::class.java)
    /**
     * Gets every MediaPlayer the code creates through the create listener, so the siren can be
     * found by its resource id.
     */
    private val sonidos = mutableListOf<MediaPlayer>()

    /**
     * Three lines: the marker with the name, the note, and a maps link with lat,lng.
     */
    private val mensaje = "🚨 ¡PÁNICO! Beto Soto necesita ayuda\n📝 Estoy afuera de la tienda\n" +
        "📍 https://maps.google.com/?q=20.6736,-103.344"

    @Before fun preparar() {
        // Stops any siren left from an earlier test before the listeners are set.
        Sirena.parar()
        // Gives each media source a 1000 ms duration so players can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { mp, _ -> sonidos += mp }
        // Alarm volume starts at 1, so the later max-volume assertion shows the code raised it.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
    }

    /**
     * Expects the content view's first child to be a ViewGroup and returns its direct children in
     * layout order.
     */
    private fun botones(a: Activity) = (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
        .let { c -> (0 until c.childCount).map { c.getChildAt(it) } }

    /**
     * Fails unless exactly one Button shows the given string.
     */
    private fun boton(a: Activity, texto: Int) = botones(a).filterIsInstance<Button>().single { it.text == a.getString(texto) }

    @Test fun detectarLeeLaMarca() {
        assertEquals(AlertaPanico.Datos("Beto Soto", "Estoy afuera de la tienda", 20.6736, -103.344), AlertaPanico.detectar(mensaje))
        // The English marker with spaces around it and nothing else still parses, with empty text
        // and null coordinates.
        assertEquals(AlertaPanico.Datos("", "", null, null), AlertaPanico.detectar("  🚨 PANIC! "))
        // The marker in the middle of a sentence is not a panic.
        assertNull(AlertaPanico.detectar("¿viste el 🚨 ¡PÁNICO! de ayer?"))
    }

    @Test fun panicoDeUnMensajeYSuPantallaRoja() {
        // La WebView de la app, puesta en pantalla.
        val web = WebView(app).also { Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(it) }
        // Holds the page's WebView only weakly; clearing the panic later runs JavaScript on it.
        AlertaPanico.web = WeakReference(web)
        Robolectric.buildService(ViperFcmService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("viper@fcm.googleapis.com")
                .setData(mapOf("tipo" to "chat_mensaje", "de" to "8", "nombre" to "Beto", "texto" to mensaje)).build())

        assertTrue(AlertaPanico.reciente())
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))
        val sirena = sonidos.single { shadowOf(it).sourceResId == R.raw.panico_sirena }
        assertTrue(sirena.isLooping && shadowOf(sirena).state == ShadowMediaPlayer.State.STARTED)
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(sirena).audioAttributes.usage)
        val aviso = shadowOf(nm).getNotification(AlertaPanico.ID)
        assertEquals(AlertaPanico.CANAL_V2, aviso.channelId)
        assertTrue(aviso.flags and Notification.FLAG_ONGOING_EVENT != 0 && aviso.fullScreenIntent != null)
        // The normal message notice for sender 8 is not posted for a panic message.
        assertNull(shadowOf(nm).getNotification(AvisoMensaje.idDe(8)))

        val abierta = shadowOf(app).nextStartedActivity
        assertEquals(PanicoActivity::class.java.name, abierta.component?.className)
        val pantalla = Robolectric.buildActivity(PanicoActivity::class.java, abierta).setup().get()
        val textos = botones(pantalla).filterIsInstance<TextView>().map { it.text.toString() }
        // The first two TextViews are the title with the name, then the note.
        assertEquals(listOf(app.getString(R.string.pn_titulo, "Beto Soto"), "Estoy afuera de la tienda"), textos.take(2))
        boton(pantalla, R.string.pn_mapa).performClick()
        // The map button opens a geo: URI with the coordinates as both position and query.
        assertEquals("geo:20.6736,-103.344?q=20.6736,-103.344", shadowOf(app).nextStartedActivity.dataString)

        boton(pantalla, R.string.pn_quitar).performClick()
        // Runs the main-looper work that the clear button posts before the teardown is checked.
        shadowOf(app.mainLooper).idle()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sirena).state)
        // Clearing also tells the page through ExcPanico.cerrarTodo().
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("ExcPanico.cerrarTodo()"))
        assertNull(shadowOf(nm).getNotification(AlertaPanico.ID))
        assertTrue(pantalla.isFinishing)
    }

    @Test fun panicoDeLaPaginaSinCoordenadasAbreElChat() {
        PuenteJs(app, Registro.sesion) { Registro.voz }.aviso("""{"tipo":"panico","de":7,"nombre":"Ana","nota":"En la esquina"}""")
        shadowOf(app.mainLooper).idle()
        val abierta = shadowOf(app).nextStartedActivity
        assertEquals(listOf(7L, "Ana", "En la esquina", false),
            listOf(abierta.getLongExtra("de", 0), abierta.getStringExtra("nombre"), abierta.getStringExtra("nota"), abierta.hasExtra("lat")))
        val pantalla = Robolectric.buildActivity(PanicoActivity::class.java, abierta).setup().get()
        // Without coordinates the screen has no map button.
        assertTrue(botones(pantalla).none { it is Button && it.text == app.getString(R.string.pn_mapa) })
        boton(pantalla, R.string.pn_chat).performClick()
        val chat: Intent = shadowOf(app).nextStartedActivity
        assertEquals(listOf(MainActivity::class.java.name, "${Config.CHAT}?con=7"), listOf(chat.component?.className, chat.dataString))
        // Clears the alarm and notice this test raised.
        AlertaPanico.quitar(app)
    }
}
