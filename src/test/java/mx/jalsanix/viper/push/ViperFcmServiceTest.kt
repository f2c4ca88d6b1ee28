/*
 * Drives the FCM service's onMessageReceived with hand-built data maps under Robolectric, then
 * checks the notifications, channels, started services and sounds that each message type produces.
 * push wraps key/value pairs in a RemoteMessage and hands them to one lazily built service
 * instance. mensaje narrows push to chat messages, and canales reads back the channel of every
 * active notification. Setup clears earlier chat notices and collects every MediaPlayer created,
 * so a test can assert which tone resource played, or that none did.
 */
package mx.jalsanix.viper.push

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import android.media.MediaPlayer
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Canales
import mx.jalsanix.viper.core.PuenteJs
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.panico.AlertaPanico
import mx.jalsanix.viper.ubicacion.UbicacionService
import mx.jalsanix.viper.voz.VozReal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock

/** Avisos por push, aviso de mensaje y tonos por remitente. */
@RunWith(RobolectricTestRunner::class)
class ViperFcmServiceTest {
    /**
     * These are getters, not stored values, so each access reads the application Robolectric built
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Built on first use and reused for every push within one test; create() runs the service's
     * onCreate before any message reaches it.
     */
    private val fcm by lazy { Robolectric.buildService(ViperFcmService::class.java).create().get() }
    private val sonidos = mutableListOf<MediaPlayer>()

    /**
     * mapOf(*d) keeps the last value when a key repeats; the address only fills the builder's
     * destination argument.
     */
    private fun push(vararg d: Pair<String, String>) =
        fcm.onMessageReceived(RemoteMessage.Builder("viper@fcm.googleapis.com").setData(mapOf(*d)).build())

    /**
     * Sender de gets the display name "N" followed by its id, which the MessagingStyle assertions
     * compare against.
     */
    private fun mensaje(de: String, texto: String) = push("tipo" to "chat_mensaje", "de" to de, "nombre" to "N$de", "texto" to texto)

    private fun canales() = nm.activeNotifications.map { it.notification.channelId }

    @Before fun limpio() {
        AvisoMensaje.limpiar(app)
        // Players created from any source load with a 500 ms duration and no preparation delay,
        // and each new player is appended to sonidos.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { mp, _ -> sonidos += mp }
    }

    @Test fun mensajesDelChat() {
        // Two messages from 7 must stack as two entries in one MessagingStyle notification keyed
        // by idDe(7), while 8 gets a separate notification.
        mensaje("7", "hola"); mensaje("7", "¿sigues?"); mensaje("8", "ya voy")
        // A push with no de key and one with a non-numeric de: the CHAT count below expects only
        // two chat notifications, so neither of these may post one.
        push("tipo" to "chat_mensaje", "nombre" to "Nadie", "texto" to "sin remitente")
        mensaje("abc", "remitente ilegible")

        val n = shadowOf(nm).getNotification(AvisoMensaje.idDe(7))
        val estilo = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!
        assertEquals(listOf("hola", "¿sigues?"), estilo.messages.map { it.text.toString() })
        assertEquals(listOf("N7", "N7"), estilo.messages.map { it.person?.name.toString() })
        assertEquals(Canales.CHAT, n.channelId)
        // Actions in order are a text reply and two quick reactions; only the first carries a
        // RemoteInput, under CLAVE_RESPUESTA.
        assertEquals(listOf(app.getString(R.string.resp_responder), "👍", "\u2764\ufe0f"), n.actions.map { it.title.toString() })
        assertEquals(AvisoMensaje.CLAVE_RESPUESTA, n.actions[0].remoteInputs.single().resultKey)
        assertNull(n.actions[1].remoteInputs)
        assertEquals(listOf(Canales.CHAT, Canales.CHAT), canales().filter { it == Canales.CHAT })
        // No tone was configured, so no MediaPlayer may have been created at all.
        assertEquals(emptyList<String>(), sonidos.map { shadowOf(it).sourceResId })
    }

    @Test fun tonoPorRemitente() {
        // Tones are set through the same bridge the page uses: an empty general tone, sender 8
        // mapped to an existing sound, and 9 mapped to a name that the assertions show yields no
        // tone.
        PuenteJs(app, Registro.sesion) { Registro.voz }.tonos("""{"general":"","personas":{"8":"gota","9":"rugido"}}""")
        mensaje("8", "con tono"); mensaje("9", "tono que no existe")
        // A sender with a working tone goes to CHAT_TONO and plays it through one MediaPlayer; the
        // unusable name falls back to plain CHAT with no player, so sonidos holds exactly one.
        assertEquals(Canales.CHAT_TONO, shadowOf(nm).getNotification(AvisoMensaje.idDe(8)).channelId)
        assertEquals(Canales.CHAT, shadowOf(nm).getNotification(AvisoMensaje.idDe(9)).channelId)
        val tono = sonidos.single()
        assertEquals(R.raw.aviso_gota, shadowOf(tono).sourceResId)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(tono).state)
    }

    @Test fun cadaTipoLlegaASuManejador() {
        // El reloj de Robolectric arranca en cero: se deja atrás la ventana de "pánico reciente".
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        // Resets the private static timestamp by reflection, so no panic raised earlier in this
        // JVM counts as recent.
        AlertaPanico::class.java.getDeclaredField("ultimoAt").apply { isAccessible = true }.setLong(null, 0L)
        // Of these two talk pushes, one has spaces around its channel number and the other uses
        // channel 0; the sorted list below expects only one RADIO notice from them.
        push("tipo" to "radio_habla", "canal" to " 2 ", "canal_nombre" to "Vigilancia", "nombre" to "Beto")
        push("tipo" to "radio_habla", "canal" to "0", "nombre" to "sin canal")
        push("tipo" to "radio_alerta", "canal" to "1", "canal_nombre" to "Vecinos", "nombre" to "Ana")
        push("tipo" to "ubic_peticion", "cuenta" to "3", "dueno_nombre" to "Ana")
        push("tipo" to "ubic_evento", "cuenta" to "3", "tipo_evento" to "llegada", "texto" to "Ana llegó", "user_id" to "7")
        push("tipo" to "ubic_ruta", "cuenta" to "3", "ruta_id" to "5", "nombre" to "Escuela", "fecha" to "")
        // Sorting makes the check independent of posting order; three ubicación pushes must leave
        // three UBIC entries.
        assertEquals(listOf(Canales.RADIO, Canales.RADIO_ALERTA, Canales.UBIC, Canales.UBIC, Canales.UBIC),
            canales().filter { it in setOf(Canales.RADIO, Canales.RADIO_ALERTA, Canales.UBIC) }.sorted())

        // ubicOn is switched on only around the ubic_modo push, which must start UbicacionService,
        // and is switched off again before the check.
        Registro.almacen.ubicOn = true
        push("tipo" to "ubic_modo", "modo" to "preciso")
        Registro.almacen.ubicOn = false
        assertNotNull(shadowOf(app).allStartedServices.find { it.component?.className == UbicacionService::class.java.name })

        // A voz_toque with empty avatar, channel and ts still registers an incoming tap from
        // sender 8 on VozReal; a voz_fin from the same sender clears it.
        push("tipo" to "voz_toque", "de" to "8", "nombre" to "Beto Soto", "avatar" to "", "canal" to "", "ts" to "")
        val voz = VozReal.dame()!!
        assertEquals(8L, voz.toqueEntrante()?.de)
        push("tipo" to "voz_fin", "de" to "8")
        assertNull(voz.toqueEntrante())
    }
}
