/*
 * Robolectric test of a remote panic push. ViperFcmService only asks for PanicoService, and the
 * test starts that service by hand with the same intent. The service runs in the foreground with a
 * notice built from the push fields and loops the radio alert as an alarm at maximum volume. Only
 * a panico_fin with the matching panic id stops it. The notice's action opens the chat on that
 * panic, and with no renewal the service stops itself after six minutes and restores the earlier
 * volume.
 */
package mx.jalsanix.viper.push

import android.app.Notification
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

/** Pánico remoto: del push al servicio en primer plano, su botón, el fin y el plazo. */
@RunWith(RobolectricTestRunner::class)
class PanicoServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun panicoRemotoSuenaHastaSuFinOElPlazo() {
        val am = app.getSystemService(AudioManager::class.java)
        // Volume starts at 2 so the final check shows the earlier level comes back.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        val sonidos = mutableListOf<MediaPlayer>()
        // Each sound lasts 600000 ms, ten minutes, so it cannot end before the six-minute stop.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        ShadowMediaPlayer.setCreateListener { mp, _ -> sonidos += mp }
        val fcm = Robolectric.buildService(ViperFcmService::class.java).create().get()
        fun push(vararg d: Pair<String, String>) =
            fcm.onMessageReceived(RemoteMessage.Builder("viper@fcm.googleapis.com").setData(mapOf(*d)).build())

        push("tipo" to "panico", "panico" to "31", "nombre" to "Ana", "domicilio" to "Calle 5", "canal_nombre" to "Vecinos")
        // Robolectric records started services without running them, so the last PanicoService
        // intent is taken and driven through buildService.
        val pedido = shadowOf(app).allStartedServices.last { it.component?.className == PanicoService::class.java.name }
        val control = Robolectric.buildService(PanicoService::class.java, pedido).create().startCommand(0, 1)
        val servicio = shadowOf(control.get())
        val aviso = servicio.lastForegroundNotification
        assertEquals(app.getString(R.string.pn_titulo, "Ana"), aviso.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Calle 5", "Vecinos"),
            listOf(aviso.extras.getString(Notification.EXTRA_TEXT), aviso.extras.getString(Notification.EXTRA_SUB_TEXT)))
        val alarma = sonidos.single()
        assertEquals(listOf(R.raw.radio_alerta, AudioAttributes.USAGE_ALARM), listOf(shadowOf(alarma).sourceResId, shadowOf(alarma).audioAttributes.usage))
        assertTrue(alarma.isLooping && shadowOf(alarma).state == ShadowMediaPlayer.State.STARTED)
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))

        // El fin de otra alerta no la calla; el de la suya, sí.
        push("tipo" to "panico_fin", "panico" to "30")
        // The end of panic 30 stops nothing while panic 31 is sounding.
        assertNull(shadowOf(app).nextStoppedService)
        push("tipo" to "panico_fin", "panico" to "31")
        assertEquals(PanicoService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        // Su botón abre el chat en ese pánico y deja sonar la alarma.
        control.withIntent(shadowOf(aviso.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(listOf(MainActivity::class.java.name, "${Config.CHAT}?panico=31"), listOf(chat.component?.className, chat.dataString))
        assertFalse(servicio.isStoppedBySelf)

        // Sin renovarse, a los seis minutos se detiene sola y devuelve el volumen.
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES)
        assertTrue(servicio.isStoppedBySelf)
        // Destroying the service releases the player, and the volume goes back to 2.
        control.destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarma).state)
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM))
    }
}
