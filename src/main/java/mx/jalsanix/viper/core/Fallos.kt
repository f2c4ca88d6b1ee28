package mx.jalsanix.viper.core

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Caza los fallos que tumban la app: guarda el último en un archivo y se lo pasa al manejador
 * de antes; en el siguiente arranque `recoger` lo devuelve una sola vez y `reportar` lo manda.
 */
object Fallos {
    private const val ARCHIVO = "ultimo_fallo.txt"

    fun cazar(app: Application) {
        val antes = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { hilo, e ->
            try {
                File(app.filesDir, ARCHIVO).writeText(
                    "Viper ${Config.UA_SUFIJO.trim()} · ${Build.MANUFACTURER} ${Build.MODEL} · " +
                        "Android ${Build.VERSION.SDK_INT} · hilo ${hilo.name}\n${e.stackTraceToString()}")
            } catch (_: Throwable) {}
            antes?.uncaughtException(hilo, e)
        }
    }

    /** El fallo de la vez pasada, una sola vez; null si no hubo. */
    fun recoger(ctx: Context): String? = try {
        val f = File(ctx.filesDir, ARCHIVO)
        if (f.exists()) f.readText().also { f.delete() }.ifBlank { null } else null
    } catch (_: Throwable) { null }

    /** POST del texto a `url`, en otro hilo; nunca lanza. */
    fun reportar(texto: String, url: String) {
        if (!url.startsWith("http")) return
        Thread {
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.doOutput = true
                c.connectTimeout = 10_000
                c.readTimeout = 10_000
                c.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                c.outputStream.use { it.write(texto.toByteArray()) }
                Bitacora.d("Fallos: reporte → ${c.responseCode}")
                c.disconnect()
            } catch (e: Throwable) {
                Bitacora.e("Fallos: no se pudo reportar", e)
            }
        }.apply { isDaemon = true; start() }
    }
}
