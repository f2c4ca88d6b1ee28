/*
 * Runs the mode as a foreground service. arrancar starts it, and a plain start posts the ongoing
 * notification, takes a partial wake lock and calls Malla.encender. Intents that carry an action
 * only relay a command to Malla or stop the service. Malla.alCambiar is set in onCreate and
 * cleared in onDestroy; while set, it rebuilds the notification from Malla.ui on every change.
 * avisar is independent of the service's lifetime and posts one-off alerts on a second channel.
 */
package mx.jalsanix.viper.malla

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Canales
import mx.jalsanix.viper.core.Diag

/**
 * Modo malla en segundo plano: un foreground service con una notificación persistente
 * que muestra el estado de la malla (internet de vuelta, cercanos conectados, buscando
 * o arrancando).
 * Un toque en la notificación reabre la malla; el botón "Apagar" baja el modo.
 */
class MallaService : Service() {

    /**
     * Held from a plain start until onDestroy; stays null when the wake lock could not be created.
     */
    private var wake: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The lambda captures this service, which is why onDestroy sets it back to null.
        Malla.alCambiar = { repintar() }   // cada cambio del modo repinta la notificación
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Action intents return before startForeground, so they neither re-post the
            // notification nor take another wake lock or call encender again.
            ACCION_APAGAR -> { Malla.apagar("mano"); return START_NOT_STICKY }
            ACCION_DETENER -> { bajar(); return START_NOT_STICKY }
            ACCION_MANTENER -> { Malla.mantener(); return START_NOT_STICKY }
        }
        try {
            val n = notificacion()
            // From Q on, startForeground is called with the connected-device service type; older
            // versions take the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                startForeground(ID, n)
            }
        } catch (t: Throwable) {
            Bitacora.e("Malla: no se pudo subir el servicio", t)
            Diag.evento("malla: startForeground FALLÓ: $t")
            stopSelf()
            return START_NOT_STICKY
        }
        // Algo más de 6 h de wake lock.
        try {
            val wm = getSystemService(POWER_SERVICE) as PowerManager
            // 6 * 60 * 60_000 + 60_000 = 21,660,000 ms, six hours and one minute. With reference
            // counting off, the single release in onDestroy frees it.
            wake = wm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "viper:malla")
                .apply { setReferenceCounted(false); acquire(6 * 60 * 60_000L + 60_000L) }
        } catch (_: Throwable) { /* sin wake lock la malla también trabaja */ }
        Malla.encender(this)
        // The service is not restarted by the system after being killed; the mode must be started
        // again through arrancar.
        return START_NOT_STICKY
    }

    /** Repinta la notificación mientras el modo siga encendido. */
    private fun repintar() {
        // Once the mode is off, a late change does not re-post the ongoing notification.
        if (!Malla.encendida) return
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(ID, notificacion())
        } catch (_: Throwable) {}
    }

    private fun notificacion(): Notification {
        val u = Malla.ui.value
        // Request codes ID, ID + 1 and ID + 2 keep the three PendingIntents apart.
        // FLAG_UPDATE_CURRENT refreshes their extras each time the notification is rebuilt.
        val alAbrir = PendingIntent.getActivity(
            this, ID,
            Intent(this, MallaActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val apagar = PendingIntent.getService(
            this, ID + 1,
            Intent(this, MallaService::class.java).setAction(ACCION_APAGAR),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Order matters: internetVuelve wins over any fase, and an unknown fase falls through to
        // the starting text.
        val texto = when {
            u.internetVuelve -> getString(R.string.ml_notif_internet)
            // The size is passed both to choose the plural form and to fill it; with 3 nearby the
            // "other" form is shown with 3.
            u.fase == "conectada" -> resources.getQuantityString(
                R.plurals.ml_notif_cerca, u.cercanos.size, u.cercanos.size,
            )
            u.fase == "buscando" -> getString(R.string.ml_notif_buscando)
            else -> getString(R.string.ml_notif_arrancando)
        }
        val b = NotificationCompat.Builder(this, Canales.MALLA)
            .setSmallIcon(R.drawable.ic_stat_viper)
            .setContentTitle(getString(R.string.ml_notif_titulo))
            .setContentText(texto)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(alAbrir)
            .addAction(0, getString(R.string.ml_apagar), apagar)
        // Con internet de vuelta se ofrece mantener la malla.
        if (u.internetVuelve) b.addAction(
            0, getString(R.string.ml_mantener),
            PendingIntent.getService(
                this, ID + 2,
                Intent(this, MallaService::class.java).setAction(ACCION_MANTENER),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        return b.build()
    }

    private fun bajar() {
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification; a failure here still lets
        // stopSelf run.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        stopSelf()
    }

    override fun onDestroy() {
        // Clearing the callback first stops any later change from repainting through a destroyed
        // service.
        Malla.alCambiar = null
        try { wake?.takeIf { it.isHeld }?.release() } catch (_: Throwable) {}
        wake = null
        // When the service ends while the mode is still on, the mode is switched off with reason
        // "servicio"; the check avoids a second apagar.
        if (Malla.encendida) Malla.apagar("servicio")
        super.onDestroy()
    }

    companion object {
        const val ID = 7300
        private const val ID_AVISO = 7301
        const val ACCION_APAGAR = "mx.jalsanix.viper.malla.APAGAR"
        const val ACCION_DETENER = "mx.jalsanix.viper.malla.DETENER"
        const val ACCION_MANTENER = "mx.jalsanix.viper.malla.MANTENER"

        /**
         * startForegroundService obliges the started service to call startForeground, which
         * onStartCommand does on a plain start.
         */
        fun arrancar(ctx: Context) = try {
            ContextCompat.startForegroundService(ctx, Intent(ctx, MallaService::class.java))
        } catch (t: Throwable) { Bitacora.e("Malla: no se pudo arrancar el servicio", t) }

        /** Baja el servicio; si no se puede pedírselo, lo detiene directamente. */
        fun detener(ctx: Context) {
            try {
                ctx.startService(Intent(ctx, MallaService::class.java).setAction(ACCION_DETENER))
            } catch (_: Throwable) {
                // The fallback stops the service without going through bajar.
                try { ctx.stopService(Intent(ctx, MallaService::class.java)) } catch (_: Throwable) {}
            }
        }

        /**
         * Los avisos de la malla. Mejor-esfuerzo: si fallan, solo se anotan en la bitácora.
         */
        fun avisar(ctx: Context, titulo: String, texto: String, alerta: Boolean) {
            try {
                // Without a NotificationManager, the alert is dropped without being logged.
                val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
                val alTocar = PendingIntent.getActivity(
                    ctx, ID_AVISO,
                    Intent(ctx, MallaActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val n = NotificationCompat.Builder(ctx, Canales.MALLA_AVISO)
                    .setSmallIcon(R.drawable.ic_stat_viper)
                    .setContentTitle(titulo)
                    .setContentText(texto)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                    .setCategory(if (alerta) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(alTocar)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .build()
                // The id is the low 23 bits of the clock (mask 0x7FFFFF = 8,388,607 ms, about 2 h
                // 20 min), so it stays a non-negative Int. Each alert usually gets its own id, but
                // two posted in the same millisecond replace each other.
                nm.notify(((System.currentTimeMillis() and 0x7FFFFF).toInt()), n)
            } catch (t: Throwable) {
                Bitacora.e("Malla: no se pudo avisar", t)
            }
        }
    }
}
