/*
 * Reacts to the system's boot-completed and own-package-replaced broadcasts by syncing the device
 * registration with the current session and reviving the radio service, both through the
 * application context. The companion's habilitar switches this receiver's component on at runtime
 * so that those broadcasts reach it.
 */
package mx.jalsanix.viper.push

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.radio.RadioService

/**
 * Vuelve a registrar el aparato en cuanto el equipo enciende o se actualiza la app, sin esperar a que
 * la persona abra ViPER, y reanima la radio.
 *
 * [habilitar] enciende el receptor si todavía no lo está.
 */
class ArranqueReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    when (intent.action) {
      Intent.ACTION_BOOT_COMPLETED,
      Intent.ACTION_MY_PACKAGE_REPLACED -> {
        Bitacora.i("Arranque: se vuelve a registrar el aparato")
        val ap = ctx.applicationContext
        RegistroDispositivo.sincronizar(ap, Registro.sesion)
        RadioService.reanimar(ap, "arranque")
      }
    }
  }

  companion object {
    fun habilitar(ctx: Context) {
      try {
        val pm = ctx.packageManager
        val quien = ComponentName(ctx, ArranqueReceiver::class.java)
        // Only an explicit enabled state skips the write; a component still in its default state
        // is set to enabled anyway.
        if (pm.getComponentEnabledSetting(quien) ==
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(quien,
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        Bitacora.i("Arranque: receptor encendido")
      } catch (e: Exception) {
        Bitacora.d("Arranque: no se pudo encender el receptor (${e.message})")
      }
    }
  }
}
