/*
 * Detects panic messages in text and raises a top-priority alarm for them. The alarm is a silent,
 * high-importance channel that bypasses Do Not Disturb, plus maximum alarm volume, the Sirena, an
 * ongoing full-screen notification and a direct launch of PanicoActivity. detectar is pure and
 * does not depend on the display path. mostrar records the time that reciente checks. quitar
 * undoes mostrar by stopping the siren, asking the WebView held in web to close its checklist, and
 * cancelling notification ID.
 */
package mx.jalsanix.viper.panico

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.webkit.WebView
import java.lang.ref.WeakReference
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bitacora

/**
 * Muestra el aviso de pánico de máxima prioridad en el dispositivo.
 *
 * - Sube el volumen de la alarma y arranca la [Sirena].
 * - Se muestra una alerta [Notification.CATEGORY_ALARM] con DND bypass y
 *   `setFullScreenIntent` → se **enciende la pantalla** y aparece encima de
 *   todo (patrón de llamada entrante).
 * - Además abre la **pantalla roja** nativa [PanicoActivity].
 *
 * [ultimoAt] guarda cuándo se mostró el último aviso (ver [reciente]).
 */
object AlertaPanico {
    /**
     * Used both as the notification id and as the PendingIntent request code, so a repeated
     * mostrar replaces the same notification and refreshes the same PendingIntent's extras.
     */
    const val ID = 7301
    const val CANAL = "viper_panico"
    // Canal con el que se crea y se publica el aviso.
    const val CANAL_V2 = "viper_panico2"

    /** Cuándo se disparó el último aviso de pánico. */
    @Volatile private var ultimoAt: Long = 0L

    /** WebView de la app, para cerrar el checklist de pánico al quitar el aviso. */
    @Volatile var web: WeakReference<WebView>? = null

    /** Datos extraídos de un mensaje de pánico. */
    data class Datos(val nombre: String, val nota: String, val lat: Double?, val lng: Double?)

    /** ¿Se disparó un aviso de pánico hace poco? */
    fun reciente(ms: Long = 20_000L) = (System.currentTimeMillis() - ultimoAt) < ms

    // La marca sale al INICIO de un renglón ("🚨 ¡PÁNICO! <resto>"). Capturamos el resto.
    private val MARCA = Regex("""^\s*🚨\s*(?:¡PÁNICO!|PANIC!)\s*(.*)$""", RegexOption.MULTILINE)
    // Coordenadas en el enlace de Maps del cuerpo: ?q=LAT,LNG
    private val COORD = Regex("""[?&@]q=(-?\d+(?:\.\d+)?)(?:,|%2C)(-?\d+(?:\.\d+)?)""", RegexOption.IGNORE_CASE)

    /**
     * Extrae nombre/nota/coords de un mensaje que lleve la marca `🚨 ¡PÁNICO!`.
     * Devuelve null si el texto NO es un pánico. Función pura → fácil de probar.
     */
    fun detectar(texto: String): Datos? {
        // MULTILINE lets ^ match at the start of any line, so the mark may sit on a later line;
        // text without the mark yields null.
        val m = MARCA.find(texto) ?: return null
        val primera = m.groupValues[1] // todo lo que sigue a la marca en su renglón
        // El nombre es todo lo que va antes de "necesita ayuda"/"needs help" (puede traer
        // espacios). Si no aparece esa frase, el nombre queda vacío.
        val nombre = Regex("""^(.+?)\s+(?:necesita ayuda|needs help)""").find(primera)
            ?.groupValues?.get(1)?.trim().orEmpty()
        // Coordenadas (si vienen en el enlace).
        val c = COORD.find(texto)
        // Nota libre = renglones que siguen al de la marca, sin la línea 📍 (coords) ni el enlace crudo.
        val nota = texto.substring(m.range.last + 1).lines().drop(1)
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("📍") && !it.startsWith("http") }
            .joinToString(" ").removePrefix("📝").trim()
        // With no Maps link, both coordinates are null.
        return Datos(nombre, nota, c?.groupValues?.get(1)?.toDoubleOrNull(), c?.groupValues?.get(2)?.toDoubleOrNull())
    }

    /**
     * Runs on every mostrar. Recreating an existing channel id does not change its sound or
     * vibration once Android has created it.
     */
    private fun crearCanal(ctx: Context, nm: NotificationManager) {
        val canal = NotificationChannel(
            CANAL_V2, "Pánico", NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Aviso de pánico de alguien de tu gente: abre la pantalla roja. La sirena la toca la propia app."
            // Sin sonido de notificación: la sirena la toca la app (Sirena).
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Que el No molestar no la silencie.
            setBypassDnd(true)
            enableLights(true)
        }
        nm.createNotificationChannel(canal)
    }

    /**
     * Muestra el aviso (notificación máxima + sirena + pantalla roja).
     * @param de id del remitente.
     * @param nombre nombre de quien pide ayuda (vacío → "Alguien").
     * @param nota texto libre opcional.
     * @param lat/lng coordenadas opcionales.
     */
    fun mostrar(ctx: Context, de: Long, nombre: String, nota: String, lat: Double?, lng: Double?) {
        // Without a NotificationManager, nothing happens at all: no volume change, no siren and no
        // screen.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        crearCanal(ctx, nm)
        // Subir el volumen de la alarma al máximo.
        subirVolumen(ctx)

        val quien = nombre.ifBlank { "Alguien" }
        // Intent de la pantalla roja.
        val activity = Intent(ctx, PanicoActivity::class.java).apply {
            // NEW_TASK is required because ctx may not be an Activity. CLEAR_TOP reuses an already
            // open PanicoActivity instead of stacking another one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            putExtra("de", de)
            putExtra("nombre", quien)
            putExtra("nota", nota)
            // Both coordinates go in together or neither does, so the activity never gets half a
            // location.
            if (lat != null && lng != null) {
                putExtra("lat", lat); putExtra("lng", lng)
            }
        }
        // FLAG_IMMUTABLE keeps the extras fixed, and FLAG_UPDATE_CURRENT swaps in this call's
        // extras over those of an earlier alert with the same ID.
        val pi = PendingIntent.getActivity(
            ctx, ID, activity,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Set before notify, so reciente reports true even if posting the notification fails.
        ultimoAt = System.currentTimeMillis()
        Sirena.arrancar(ctx)

        val aviso = Notification.Builder(ctx, CANAL_V2)
            .setSmallIcon(R.drawable.ic_stat_viper)
            .setContentTitle("🚨 ¡PÁNICO!")
            .setContentText("$quien necesita ayuda" + if (nota.isNotBlank()) " · $nota" else "")
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(pi)
            // Encender la pantalla y aparecer encima de lo demás (como llamada entrante).
            .setFullScreenIntent(pi, /* highPriority = */ true)
            // No se puede descartar a deslizón: queda hasta quitarlo.
            .setOngoing(true)
            .setAutoCancel(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setWhen(System.currentTimeMillis())
            .build()

        // A missing notification permission is only logged; the siren keeps sounding and
        // startActivity is still tried.
        try { nm.notify(ID, aviso) } catch (e: SecurityException) {
            Bitacora.e("Pánico: sin permiso para mostrar el aviso", e)
        }

        // Intentar abrir ya la pantalla roja; si el sistema lo bloquea en segundo plano,
        // el aviso de arriba cubre ese caso.
        try { ctx.startActivity(activity) } catch (e: Exception) {
            // Launching from the background can be refused. The full-screen intent of the posted
            // notification then opens the red screen instead.
            Bitacora.d("Pánico: la pantalla roja se abre con el aviso (segundo plano)")
        }
    }

    /** Quita el aviso: apaga la sirena, cierra el checklist en la webview y cancela la notificación. */
    fun quitar(ctx: Context) {
        // The siren stops first, so the sound ends even if the WebView or notification steps fail.
        Sirena.parar()
        try {
            val w = web?.get()
            // post runs the script on the WebView's own thread, and the JS checks that
            // ExcPanico.cerrarTodo exists before calling it. A collected or unset WebView is
            // skipped.
            w?.post {
                try {
                    w.evaluateJavascript(
                        "window.ExcPanico&&ExcPanico.cerrarTodo&&ExcPanico.cerrarTodo()",
                        null,
                    )
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
        ctx.getSystemService(NotificationManager::class.java)?.cancel(ID)
    }

    private fun subirVolumen(ctx: Context) {
        try {
            // If the audio service is missing, the method returns quietly; other failures are
            // logged at debug level and the alert continues.
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            am.setStreamVolume(
                AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0,
            )
        } catch (e: Exception) {
            Bitacora.d("Pánico: no se pudo subir el volumen de la alarma")
        }
    }
}
