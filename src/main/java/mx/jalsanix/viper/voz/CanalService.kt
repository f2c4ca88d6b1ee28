/*
 * Runs a foreground service for the life of a voice channel, with an ongoing call-category notice.
 * The notice title names the other side, and its text says whether you are talking. The companion
 * holds the shared state: arrancar stores the name and starts the service, enCurso updates the
 * name and talking flag and reposts the notice, hayActividad holds a partial wake lock for a
 * minute, and detener stops the service. corriendo is set only once startForeground succeeds, so
 * until then the companion's calls leave the notice and the lock alone.
 */
package mx.jalsanix.viper.voz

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
 * Servicio en primer plano mientras hay un canal de voz: mantiene vivo el proceso y el micrófono
 * con la pantalla apagada, con un aviso fijo que dice con quién es, si estás hablando, y trae el
 * botón de colgar.
 */
class CanalService : Service() {

    companion object {
        private const val ID = 7_210

        /** Mientras alguien habla, la CPU se queda despierta este rato. */
        private const val DESPIERTO_MS = 60_000L

        @Volatile private var corriendo: CanalService? = null
        @Volatile private var nombre = ""
        @Volatile private var hablando = false

        fun arrancar(ctx: Context, con: String) {
            // Stored before starting, because notificacion() reads these values when
            // onStartCommand posts the first notice.
            nombre = con
            hablando = false
            try {
                ContextCompat.startForegroundService(ctx, Intent(ctx, CanalService::class.java))
            } catch (e: Exception) {
                Bitacora.e("Voz: no se pudo subir el servicio del canal: ${e.message}")
            }
        }

        /** Repinta el aviso del canal si el servicio está arriba. */
        fun enCurso(ctx: Context, con: String, hablandoAhora: Boolean) {
            // The fields change even when no service is up, so a later start shows the latest
            // values. The repost uses the same ID and so replaces the notice on screen.
            nombre = con
            hablando = hablandoAhora
            corriendo?.let { s ->
                try {
                    ctx.getSystemService(NotificationManager::class.java)?.notify(ID, s.notificacion())
                } catch (e: Exception) {
                    Bitacora.d("Voz: no se pudo repintar el aviso del canal (${e.message})")
                }
            }
        }

        /** Alguien habla: que la CPU no se duerma a media frase. */
        fun hayActividad() {
            corriendo?.despertar()
        }

        fun detener(ctx: Context) {
            try { ctx.stopService(Intent(ctx, CanalService::class.java)) } catch (_: Exception) {}
        }
    }

    private var candado: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Como llamada: así lo permite Android 14 a quien maneja sus propias llamadas.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // FOREGROUND_SERVICE_TYPE_PHONE_CALL and this overload exist only from API 29;
                // older versions use the two-argument call.
                startForeground(ID, notificacion(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            } else {
                startForeground(ID, notificacion())
            }
            corriendo = this
        } catch (e: Exception) {
            Bitacora.e("Voz: el canal no pudo quedar en primer plano", e)
            Diag.evento("canal: startForeground falló: $e")
            // Stopping here keeps a service that never reached the foreground from running on.
            stopSelf()
        }
        // The system does not restart the service after killing it; arrancar has to be called
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cleared only if it still points at this instance, so a newer instance that is already
        // registered is left in place.
        if (corriendo === this) corriendo = null
        try { candado?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun despertar() {
        try {
            // One lock is created lazily and reused. With reference counting off, each acquire
            // restarts the 60 s timeout instead of stacking holds, and the single release in
            // onDestroy frees it.
            val c = candado ?: (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "viper:canal")
                .apply { setReferenceCounted(false) }.also { candado = it }
            c.acquire(DESPIERTO_MS)
        } catch (e: Exception) {
            Bitacora.d("Voz: sin candado para el canal (${e.message})")
        }
    }

    private fun notificacion(): Notification {
        val pantalla = Intent(this, LlamadaActivity::class.java).apply {
            action = LlamadaActivity.ACCION_CANAL
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val colgar = Intent(this, LlamadaActivity::class.java).apply {
            action = LlamadaActivity.ACCION_COLGAR
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The two request codes, ID and ID + 1, keep the open and hang-up PendingIntents distinct.
        val banderas = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        return NotificationCompat.Builder(this, Canales.CANAL)
            .setSmallIcon(R.drawable.ic_stat_viper)
            .setContentTitle(getString(R.string.vz_notif_canal, nombre.ifBlank { getString(R.string.vz_alguien) }))
            .setContentText(getString(if (hablando) R.string.vz_notif_hablando else R.string.vz_notif_hablar))
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(PendingIntent.getActivity(this, ID, pantalla, banderas))
            .addAction(R.drawable.ic_colgar, getString(R.string.vz_colgar),
                PendingIntent.getActivity(this, ID + 1, colgar, banderas))
            .build()
    }
}
