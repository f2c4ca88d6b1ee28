/*
 * Checks what starting ViperApp under Robolectric sets up: the notification channels with their
 * vibration settings, and a Registro whose voice engine and store are ready to use.
 */
package mx.jalsanix.viper.core

import android.app.NotificationManager
import mx.jalsanix.viper.voz.VozReal
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViperAppTest {
    @Test fun elArranqueCreaCanalesYRegistro() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ViperApp)
        val nm = app.getSystemService(NotificationManager::class.java)
        val canales = nm.notificationChannels.associateBy { it.id }
        for (id in listOf(Canales.VOZ, Canales.CANAL, Canales.CHAT, Canales.CHAT_TONO, Canales.RADIO,
                Canales.RADIO_ALERTA, Canales.UBIC, Canales.PANICO, Canales.MALLA, Canales.MALLA_AVISO))
            assertTrue(id, id in canales)
        // Los que piden vibrar tienen con qué.
        for (id in listOf(Canales.VOZ, Canales.CHAT, Canales.RADIO, Canales.PANICO, Canales.MALLA_AVISO))
            // Each of these channels must both vibrate and have a non-empty pattern, while MALLA
            // must stay silent.
            assertTrue(id, canales.getValue(id).shouldVibrate() && canales.getValue(id).vibrationPattern.isNotEmpty())
        assertFalse(canales.getValue(Canales.MALLA).shouldVibrate())
        assertFalse("viper_voz" in canales)
        // El registro ya tiene la app: el almacén se puede leer.
        assertTrue(Registro.voz is VozReal)           // la fábrica de voz monta el motor real
        // Writing onboardingHecho and reading it back shows the store is usable.
        Registro.almacen.onboardingHecho = true
        assertTrue(Registro.almacen.onboardingHecho)
    }
}
