/*
 * Checks that a first launch opens onboarding, and that tapping its permit button walks through
 * the missing permissions one at a time. MainActivity, opened with onboardingHecho false, must
 * start OnboardingActivity for a result, and that intent then opens the onboarding screen. Each
 * loop pass taps the button and answers the request that came out: a settings intent gets
 * RESULT_OK, and a runtime permission is granted and reported back. The loop ends when the screen
 * finishes or after six requests, and the order and presence of the requests are then checked.
 */
package mx.jalsanix.viper.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Registro
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** La primera vez, la bienvenida pide uno a uno los permisos que faltan. */
@RunWith(RobolectricTestRunner::class)
class BienvenidaTest {
    /**
     * Closes every activity opened through Capa, so nothing stays hooked into Registro.
     */
    @After fun cerrar() = Capa.cerrar()

    @Test
    fun laPrimeraVezAbreLaBienvenidaQueRecorreLosPermisosQueFaltan() {
        Registro.almacen.onboardingHecho = false
        val principal = Capa.abrir(Robolectric.buildActivity(MainActivity::class.java)).get()
        val abrio = shadowOf(principal).nextStartedActivityForResult.intent
        assertEquals(OnboardingActivity::class.java.name, abrio.component?.className)

        val act = Capa.abrir(Robolectric.buildActivity(OnboardingActivity::class.java, abrio)).get()
        // Set as soon as onboarding opens, before any permission is answered.
        assertTrue(Registro.almacen.onboardingHecho)
        val vista = act.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ComposeView
        val pedidos = mutableListOf<String>()
        // Capped at six passes, so a screen that never finishes cannot loop forever.
        while (!act.isFinishing && pedidos.size < 6) {
            Capa.tocar(vista, act.getString(R.string.ob_permitir))
            // Un permiso del sistema también sale como intento (REQUEST_PERMISSIONS): ese se contesta aparte.
            val ajustes = shadowOf(act).nextStartedActivityForResult
                ?.takeIf { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
            // A settings screen is recorded by its action and closed with RESULT_OK.
            if (ajustes != null) {
                pedidos += ajustes.intent.action!!
                shadowOf(act).receiveResult(ajustes.intent, Activity.RESULT_OK, null)
            } else {
                // With no settings intent, the request was a runtime permission, and only its
                // first name is recorded.
                val p = shadowOf(act).lastRequestedPermission
                pedidos += p.requestedPermissions[0]
                shadowOf(act.application).grantPermissions(*p.requestedPermissions)
                // A zero-filled IntArray reports PERMISSION_GRANTED for every requested
                // permission.
                act.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, IntArray(p.requestedPermissions.size))
            }
            // Lets the screen recompose before the next tap.
            Capa.pasar()
        }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, pedidos[0])
        assertEquals(Manifest.permission.RECORD_AUDIO, pedidos[1])
        assertTrue(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in pedidos)
        assertTrue(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION in pedidos)
        assertTrue("la bienvenida se cierra al terminar", act.isFinishing)
    }
}
