/*
 * Builds and posts the radio's two kinds of notice: someone talking, and alerts. Each kind has its
 * own notification channel and an id derived from the radio channel number, so a new notice for
 * the same channel replaces the last one. Both builders end in publicar, which posts through
 * NotificationManager, and use abrirElChat for the tap target. limpiar removes notices by id
 * range, so it depends on the two id bases staying 100 apart.
 */
package mx.jalsanix.viper.radio

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Canales
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.ui.MainActivity

/**
 * Los avisos de la radio: quién habla y las alertas. Uno por canal (el nuevo reemplaza al
 * anterior del mismo canal); tocarlo abre el chat.
 */
object AvisoRadio {

    // Ids: habla en ID_HABLA + canal % 100, alertas en ID_ALERTA + canal % 100.
    private const val ID_HABLA = 7_400
    /**
     * The two bases leave 100 ids each: 7_400 to 7_499 for talk and 7_500 to 7_599 for alerts,
     * which is the span limpiar cancels. Channels 5 and 105 both map to offset 5 and so share one
     * notice.
     */
    private const val ID_ALERTA = 7_500

    /** "Fulano habla en el canal X"; sin sonido ni vibración si [silencio]. */
    fun mostrar(ctx: Context, canal: Long, canalNombre: String, nombre: String, silencio: Boolean) {
        val quien = nombre.ifBlank { ctx.getString(R.string.vz_alguien) }
        val texto = if (canalNombre.isBlank()) ctx.getString(R.string.rd_habla_sin_canal)
            else ctx.getString(R.string.rd_habla_texto, canalNombre)
        // The same id is also the PendingIntent request code, so each channel's tap target is kept
        // apart from the others.
        val id = ID_HABLA + (canal % 100).toInt()
        val n = NotificationCompat.Builder(ctx, Canales.RADIO)
            .setSmallIcon(R.drawable.ic_stat_viper)
            .setContentTitle(ctx.getString(R.string.rd_habla_titulo, quien))
            .setContentText(texto)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setSilent(silencio)
            .setContentIntent(abrirElChat(ctx, id))
            .build()
        publicar(ctx, id, n)
    }

    /** La alerta: de quien la manda si es privada o no hay canal; si no, del canal. */
    fun mostrarAlerta(ctx: Context, canal: Long, canalNombre: String, nombre: String, privado: Boolean) {
        val quien = nombre.ifBlank { ctx.getString(R.string.vz_alguien) }
        // An alert is titled by the channel only when it is not private and the channel has a
        // name. Otherwise it is titled by the sender, and then no subtext is set.
        val delCanal = !privado && canalNombre.isNotBlank()
        val id = ID_ALERTA + (canal % 100).toInt()
        val n = NotificationCompat.Builder(ctx, Canales.RADIO_ALERTA)
            .setSmallIcon(R.drawable.ic_stat_viper)
            .setContentTitle(if (delCanal) ctx.getString(R.string.rd_alerta_canal_titulo, canalNombre)
                else ctx.getString(R.string.rd_alerta_titulo, quien))
            .setContentText(ctx.getString(R.string.rd_alerta_texto))
            .setSubText(if (delCanal) quien else null)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(if (privado) NotificationCompat.VISIBILITY_PRIVATE else NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(abrirElChat(ctx, id))
            .build()
        publicar(ctx, id, n)
    }

    /** Quita todos los avisos de la radio. */
    fun limpiar(ctx: Context) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // until makes the upper bound exclusive, so ids 7_400 through 7_599 are cancelled. Any
            // failure, such as a missing service, is ignored.
            for (s in nm.activeNotifications) if (s.id in ID_HABLA until ID_ALERTA + 100) nm.cancel(s.id)
        } catch (_: Throwable) {}
    }

    private fun publicar(ctx: Context, id: Int, n: android.app.Notification) {
        try {
            // Only a SecurityException is caught and logged; the notice is then simply not shown,
            // and any other exception reaches the caller.
            ctx.getSystemService(NotificationManager::class.java)?.notify(id, n)
        } catch (e: SecurityException) { Bitacora.d("Aviso de radio: sin permiso para notificar") }
    }

    private fun abrirElChat(ctx: Context, id: Int): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(Config.CHAT)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        return PendingIntent.getActivity(ctx, id, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
