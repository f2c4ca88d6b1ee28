/*
 * Posts location notices pushed to the app: a request for your position, an event about a user you
 * share with, and a new route. All of them go through publicar on the location channel with
 * private visibility. Each kind has its own id base plus the key % 100, so a newer notice with the
 * same key replaces the older one. A tap opens MainActivity on the chat address with ?mapa=1.
 */
package mx.jalsanix.viper.ubicacion

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Canales
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.ui.MainActivity

/**
 * Los avisos de ubicación que llegan por push: te piden tu ubicación, un evento de alguien
 * que compartes, una ruta nueva. Tocarlos abre el mapa.
 */
object AvisoUbicacion {

    // Ids: petición por cuenta, evento por usuario, ruta por ruta (cada uno % 100).
    private const val ID_PETICION = 7_600
    /**
     * The bases are 100 apart: requests use 7_600 to 7_699, events 7_700 to 7_799 and routes 7_800
     * to 7_899. limpiar cancels that whole span.
     */
    private const val ID_EVENTO = 7_700
    private const val ID_RUTA = 7_800

    fun peticion(ctx: Context, cuenta: Long, dueno: String) {
        val quien = dueno.ifBlank { ctx.getString(R.string.vz_alguien) }
        publicar(ctx, ID_PETICION + (cuenta % 100).toInt(),
            ctx.getString(R.string.ub_pet_titulo), ctx.getString(R.string.ub_pet_texto, quien))
    }

    /**
     * The id is keyed by usuario, so a later event about the same user replaces the earlier one. A
     * blank texto falls back to tipo.
     */
    fun evento(ctx: Context, cuenta: Long, tipo: String, texto: String, usuario: Long) {
        publicar(ctx, ID_EVENTO + (usuario % 100).toInt(),
            ctx.getString(R.string.ub_evento_titulo), texto.ifBlank { tipo })
    }

    /** [fecha] como aaaa-mm-dd: hoy, mañana o la fecha; otra cosa se muestra tal cual. */
    fun ruta(ctx: Context, cuenta: Long, ruta: Long, nombre: String, fecha: String) {
        // Only the first 10 characters of the trimmed text are parsed, so a value with a time
        // after the date still yields the day. Anything that does not parse becomes null.
        val dia = try { LocalDate.parse(fecha.trim().take(10)) } catch (_: Throwable) { null }
        val hoy = LocalDate.now()
        // The order of cases matters. Blank input reads as today and unparsed text is shown
        // trimmed; then come today and tomorrow, and any other day shows as the day number plus
        // the Spanish month name through the pattern d 'de' MMMM.
        val cuando = when {
            dia == null && fecha.isBlank() -> ctx.getString(R.string.ub_ruta_hoy)
            dia == null -> ctx.getString(R.string.ub_ruta_fecha, fecha.trim())
            dia == hoy -> ctx.getString(R.string.ub_ruta_hoy)
            dia == hoy.plusDays(1) -> ctx.getString(R.string.ub_ruta_manana)
            else -> ctx.getString(R.string.ub_ruta_fecha,
                dia.format(DateTimeFormatter.ofPattern("d 'de' MMMM", Locale("es"))))
        }
        val cual = nombre.ifBlank { ctx.getString(R.string.ub_ruta_sin_nombre) }
        publicar(ctx, ID_RUTA + (ruta % 100).toInt(),
            ctx.getString(R.string.ub_ruta_titulo), ctx.getString(R.string.ub_ruta_texto, cual, cuando))
    }

    /** Quita todos los avisos de ubicación. */
    fun limpiar(ctx: Context) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            for (s in nm.activeNotifications) if (s.id in ID_PETICION until ID_RUTA + 100) nm.cancel(s.id)
        } catch (_: Throwable) {}
    }

    private fun publicar(ctx: Context, id: Int, titulo: String, texto: String) {
        val abrir = Intent(ctx, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(Config.CHAT + "?mapa=1")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // BigTextStyle lets long text expand past one line. The id doubles as the request code, so
        // each notice keeps its own tap target.
        val n = NotificationCompat.Builder(ctx, Canales.UBIC)
            .setSmallIcon(R.drawable.ic_stat_viper)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, id, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        try {
            ctx.getSystemService(NotificationManager::class.java)?.notify(id, n)
        } catch (e: SecurityException) { Bitacora.d("Aviso de ubicación: sin permiso para notificar") }
    }
}
