package mx.jalsanix.viper.voz

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Canales
import mx.jalsanix.viper.core.Toque

/**
 * Los avisos de voz: la llamada que entra (a pantalla completa, con contestar y rechazar, y el
 * [Timbre] sonando) y la llamada perdida, que al tocarla abre el canal con quien llamó.
 */
object NotificacionLlamada {

    private const val ID_ENTRANTE = 7_200
    private const val ID_PERDIDA = 8_100

    /** Vibración del timbre: una pausa inicial y luego vibrar y callar, en bucle desde el índice 1. */
    val VIBRACION = longArrayOf(0, 900, 700)

    /** Pinta (o repinta, ya con la [cara]) la llamada que entra y pone a sonar el timbre. */
    fun entrante(ctx: Context, toque: Toque, cara: Bitmap? = null) {
        val pantalla = pendiente(ctx, LlamadaActivity.ACCION_ENTRANTE, toque, ID_ENTRANTE + 1)
        val n = NotificationCompat.Builder(ctx, Canales.VOZ)
            .setSmallIcon(R.drawable.ic_stat_viper)
            .setContentTitle(toque.nombre.ifBlank { ctx.getString(R.string.vz_alguien) })
            .setContentText(ctx.getString(R.string.vz_notif_entrante))
            .setLargeIcon(cara)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pantalla)
            .setFullScreenIntent(pantalla, true)
            .addAction(R.drawable.ic_colgar, ctx.getString(R.string.vz_rechazar),
                pendiente(ctx, LlamadaActivity.ACCION_RECHAZAR, toque, ID_ENTRANTE + 2))
            .addAction(R.drawable.ic_micro, ctx.getString(R.string.vz_contestar),
                pendiente(ctx, LlamadaActivity.ACCION_CONTESTAR, toque, ID_ENTRANTE + 3))
            .build()
        avisar(ctx, ID_ENTRANTE, n)
        Timbre.arrancar(ctx.applicationContext)
    }

    /** Quita el aviso de la llamada que entraba y calla el timbre. */
    fun quitarEntrante(ctx: Context) {
        Timbre.parar()
        try { ctx.getSystemService(NotificationManager::class.java)?.cancel(ID_ENTRANTE) } catch (_: Exception) {}
    }

    /** Calla el timbre; el aviso sigue. */
    fun silenciar(ctx: Context) {
        Timbre.parar()
    }

    /** Llamada perdida: uno por persona; al tocarlo se abre el canal con ella. */
    fun perdida(ctx: Context, toque: Toque) {
        val nombre = toque.nombre.ifBlank { ctx.getString(R.string.vz_alguien) }
        val id = ID_PERDIDA + (toque.de % 900).toInt()
        val n = NotificationCompat.Builder(ctx, Canales.VOZ)
            .setSmallIcon(R.drawable.ic_stat_viper)
            .setContentTitle(ctx.getString(R.string.vz_notif_perdida_titulo))
            .setContentText(ctx.getString(R.string.vz_notif_perdida_cuerpo, nombre))
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setWhen(toque.ts)
            .setContentIntent(pendiente(ctx, LlamadaActivity.ACCION_PERDIDA, toque, id))
            .build()
        avisar(ctx, id, n)
    }

    private fun avisar(ctx: Context, id: Int, n: Notification) {
        try {
            ctx.getSystemService(NotificationManager::class.java)?.notify(id, n)
        } catch (e: SecurityException) {
            Bitacora.e("Voz: sin permiso para avisar: ${e.message}")
        }
    }

    /** La pantalla de llamada con [accion] y los datos de quien llama. */
    private fun pendiente(ctx: Context, accion: String, toque: Toque, codigo: Int): PendingIntent {
        val i = Intent(ctx, LlamadaActivity::class.java).apply {
            action = accion
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(LlamadaActivity.EXTRA_DE, toque.de)
            putExtra(LlamadaActivity.EXTRA_NOMBRE, toque.nombre)
            putExtra(LlamadaActivity.EXTRA_AVATAR, toque.avatar)
            putExtra(LlamadaActivity.EXTRA_CANAL, toque.canal)
        }
        return PendingIntent.getActivity(ctx, codigo, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
