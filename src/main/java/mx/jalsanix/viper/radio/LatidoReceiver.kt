/*
 * Keeps a repeating, inexact wake-up alarm that broadcasts to LatidoReceiver. Each firing records
 * a diagnostic event, then calls RadioService.reanimar and after it RadioService.despertar.
 * programar and cancelar both build the PendingIntent through alLatir, so a cancel matches the
 * alarm that was set.
 */
package mx.jalsanix.viper.radio

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Diag

/**
 * El latido: una alarma inexacta cada 15 min que reanima el servicio de radio si el sistema
 * lo mató y despierta la radio nativa.
 */
class LatidoReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        Diag.evento("latido")
        RadioService.reanimar(ctx, "latido")
        RadioService.despertar(ctx, "latido")
    }

    companion object {
        private const val CADA_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES

        /**
         * The fixed request code 7_110 and the explicit component and package make every call
         * yield an equal PendingIntent. That is what lets a new schedule replace the old one and
         * lets cancel find it.
         */
        private fun alLatir(ctx: Context): PendingIntent =
            PendingIntent.getBroadcast(ctx, 7_110,
                Intent(ctx, LatidoReceiver::class.java).setPackage(ctx.packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        /** Programa el latido (reemplaza al que hubiera). */
        fun programar(ctx: Context) {
            try {
                val am = ctx.getSystemService(AlarmManager::class.java) ?: return
                // The clock is elapsed time since boot, and it wakes the device. The first beat
                // comes one interval after scheduling, not at once.
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + CADA_MS, CADA_MS, alLatir(ctx))
            } catch (t: Throwable) { Bitacora.e("Latido: no se pudo programar", t) }
        }

        fun cancelar(ctx: Context) {
            try { ctx.getSystemService(AlarmManager::class.java)?.cancel(alLatir(ctx)) } catch (_: Throwable) {}
        }
    }
}
