/*
 * Registers the app's notification channels with the system and deletes channel IDs that newer
 * ones have replaced. crear first calls crearMalla for the two mesh channels, then builds eight
 * more and registers them in one batch, then deletes the retired IDs. Senders elsewhere must post
 * with the public ID constants, so renaming one orphans the old channel on installed devices
 * unless its old ID is added to the deletion list. Recreating an existing ID does not change its
 * importance, sound or vibration, so those settings only change under a new ID.
 */
package mx.jalsanix.viper.core

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri

import mx.jalsanix.viper.R

/**
 * Canales de notificación de la app.
 */
object Canales {
    /** Canal silencioso de la malla. */
    const val MALLA = "viper_malla"
    /** Avisos de la malla, con importancia alta. */
    const val MALLA_AVISO = "viper_malla_aviso"
    /** Canal de llamadas, con bypass de No molestar. */
    const val VOZ = "viper_voz2"
    /**
     * Kept only so crear can delete the call channel that VOZ replaced.
     */
    private const val VOZ_ANTERIOR = "viper_voz"

    const val CANAL = "viper_canal"   // notificación visible de canal activo
    const val CHAT = "viper_chat2"
    const val CHAT_TONO = "viper_chat_tono"
    /**
     * Third radio ID; both earlier ones are in RADIO_ANTERIORES and are deleted on each crear.
     */
    const val RADIO = "viper_radio3"
    const val RADIO_ALERTA = "viper_radio_alerta2"
    private val RADIO_ANTERIORES = listOf("viper_radio", "viper_radio2")
    private const val RADIO_ALERTA_ANTERIOR = "viper_radio_alerta"
    const val UBIC = "viper_ubic"
    const val PANICO = "viper_panico"
    private const val CHAT_ANTERIOR = "viper_chat"

    /**
     * Registers both mesh channels in one call and runs before the main batch in crear.
     */
    private fun crearMalla(nm: NotificationManager, app: Application) {
        val malla = NotificationChannel(MALLA, app.getString(R.string.canal_malla),
            NotificationManager.IMPORTANCE_LOW).apply {
            description = app.getString(R.string.canal_malla_desc)
            // A null sound Uri, no vibration and IMPORTANCE_LOW make this channel fully silent,
            // with no launcher badge.
            setSound(null, null); enableVibration(false); setShowBadge(false)
        }
        val alerta = NotificationChannel(MALLA_AVISO, app.getString(R.string.canal_malla_aviso),
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = app.getString(R.string.canal_malla_aviso_desc)
            // Pattern values alternate wait and vibrate in milliseconds: start at once, vibrate
            // 300, pause 200, vibrate 300. Every vibrating channel here uses the same pattern.
            enableVibration(true); vibrationPattern = longArrayOf(0, 300, 200, 300)
            // The alert shows in full on the lock screen but plays no sound, so it only vibrates.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC; setSound(null, null)
        }
        nm.createNotificationChannels(listOf(malla, alerta))
    }

    /** Uri de un sonido en res/raw. */
    fun sonido(ctx: Context, nombre: String): Uri =
        Uri.parse("android.resource://${ctx.packageName}/raw/$nombre")

    /** Registra los canales. */
    fun crear(app: Application) {
        // With no NotificationManager, it returns at once: no channel is created and no old one is
        // deleted.
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        crearMalla(nm, app)
        // Canal de llamadas: la importancia de un canal ya creado no se puede
        // subir, por eso el "2" en el nombre. bypassDnd hace que la llamada
        // se oiga aunque el celular tenga No molestar.
        val voz = NotificationChannel(VOZ, app.getString(R.string.canal_voz),
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = app.getString(R.string.canal_voz_desc)
            enableVibration(true); vibrationPattern = longArrayOf(0, 300, 200, 300)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // The call channel also has no sound; bypassDnd lets its notifications through while
            // Do Not Disturb is on.
            setBypassDnd(true); setSound(null, null)
        }
        // Canal silencioso.
        val canal = NotificationChannel(CANAL, app.getString(R.string.canal_abierto),
            NotificationManager.IMPORTANCE_LOW).apply {
            description = app.getString(R.string.canal_abierto_desc)
            setSound(null, null); enableVibration(false); setShowBadge(false)
        }
        val chat = NotificationChannel(CHAT, app.getString(R.string.canal_chat),
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = app.getString(R.string.canal_chat_desc)
            // The chat channel never calls setSound, so it keeps the system default notification
            // sound, unlike CHAT_TONO below.
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 300, 200, 300)
            // PRIVATE hides message content on the lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        val chatTono = NotificationChannel(CHAT_TONO, app.getString(R.string.canal_chat_tono),
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = app.getString(R.string.canal_chat_tono_desc)
            enableVibration(true); vibrationPattern = longArrayOf(0, 300, 200, 300)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setSound(null, null)
        }
        val sonar = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // RADIO and RADIO_ALERTA get identical settings; they differ only in ID and strings, so
        // the user can adjust them separately.
        val radio = NotificationChannel(RADIO, app.getString(R.string.canal_radio),
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = app.getString(R.string.canal_radio_desc)
            enableVibration(true); vibrationPattern = longArrayOf(0, 300, 200, 300)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(null, sonar)
        }
        val radioAlerta = NotificationChannel(RADIO_ALERTA, app.getString(R.string.canal_radio_alerta),
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = app.getString(R.string.canal_radio_alerta_desc)
            enableVibration(true); vibrationPattern = longArrayOf(0, 300, 200, 300)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(null, sonar)
        }
        // Canal silencioso para las notificaciones de ubicación.
        val ubic = NotificationChannel(UBIC, app.getString(R.string.canal_ubic),
            NotificationManager.IMPORTANCE_LOW).apply {
            // Same silent setup as the open-channel notification: no sound, no vibration, no
            // badge.
            description = app.getString(R.string.canal_ubic_desc)
            setSound(null, null); enableVibration(false); setShowBadge(false)
        }
        // Canal aparte para el pánico.
        val panico = NotificationChannel(PANICO, app.getString(R.string.canal_panico),
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = app.getString(R.string.canal_panico_desc)
            enableVibration(true); vibrationPattern = longArrayOf(0, 300, 200, 300)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Like VOZ, panic notifications bypass Do Not Disturb and show publicly on the lock
            // screen, vibrating without sound.
            setBypassDnd(true); setSound(null, null)
        }
        // The mesh channels are left out here because crearMalla already registered them.
        nm.createNotificationChannels(listOf(voz, canal, chat, chatTono, radio, radioAlerta, ubic, panico))
        // Borra los canales viejos que fueron reemplazados por uno con número nuevo.
        try { nm.deleteNotificationChannel(VOZ_ANTERIOR) } catch (_: Exception) {}
        // Each deletion has its own try, so a failure on one ID does not stop the rest from being
        // removed.
        RADIO_ANTERIORES.forEach { try { nm.deleteNotificationChannel(it) } catch (_: Exception) {} }
        try { nm.deleteNotificationChannel(RADIO_ALERTA_ANTERIOR) } catch (_: Exception) {}
        try { nm.deleteNotificationChannel(CHAT_ANTERIOR) } catch (_: Exception) {}
    }
}
