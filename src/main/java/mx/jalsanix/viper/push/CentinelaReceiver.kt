/*
 * Re-syncs the device registration with the current session when its alarm fires, and on any throw
 * from that sync schedules one more attempt through the companion. programar sets a single
 * inexact, idle-allowed wakeup alarm six hours ahead on the elapsed clock, tied to one fixed
 * PendingIntent.
 */
package mx.jalsanix.viper.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Diag
import mx.jalsanix.viper.core.Registro

/**
 * Vuelve a registrar el aparato ante el servidor cuando salta su alarma.
 *
 * Va por alarma INEXACTA (setAndAllowWhileIdle). Si el registro falla, se vuelve a programar.
 */
class CentinelaReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    Diag.evento("centinela: vuelve a registrar el aparato")
    try {
      RegistroDispositivo.sincronizar(ctx.applicationContext, Registro.sesion)
    } catch (t: Throwable) {
      // Si falló, se programa otro intento.
      Bitacora.e("Centinela: falló", t)
      // Only a failure reschedules here; a sync that returns normally sets no further alarm.
      programar(ctx.applicationContext)
    }
  }

  companion object {
    private const val ACCION = "mx.jalsanix.viper.push.CENTINELA"
    // Cada 6 horas.
    private const val CADA_MS = 6L * 60 * 60 * 1000

    /**
     * The fixed request code and action make every call yield the same PendingIntent, so a new
     * programar replaces the pending alarm instead of adding another.
     */
    private fun pendiente(ctx: Context): PendingIntent =
      PendingIntent.getBroadcast(ctx, 7102,
        Intent(ctx, CentinelaReceiver::class.java).setAction(ACCION),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun programar(ctx: Context) {
      try {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + CADA_MS, pendiente(ctx))
      } catch (t: Throwable) {
        Bitacora.e("Centinela: sin alarma", t)
      }
    }
  }
}
