package mx.jalsanix.viper.core

import android.os.Build
import mx.jalsanix.viper.BuildConfig

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Diagnóstico remoto: junta eventos y los envía en lotes por Fallos
 * a la base de voz.
 */
object Diag {
    private const val TOPE_LINEAS = 60
    private val cola = ArrayDeque<String>()
    private val hora = SimpleDateFormat("HH:mm:ss", Locale.US)
    @Volatile private var programado = false

    /** Siempre activo. */
    val activo: Boolean get() = true

    /** Anota un evento; se envía en lote (≤15 s) sin bloquear el hilo que llama. */
    fun evento(texto: String) {
        if (!activo) return
        Bitacora.d("diag: $texto")
        val linea = "${hora.format(Date())} ${texto.take(300)}"
        synchronized(cola) {
            cola.addLast(linea)
            // Descarta lo más viejo para no pasar de 200 líneas.
            while (cola.size > 200) cola.removeFirst()
        }
        programarEnvio()
    }

    private fun programarEnvio() {
        synchronized(this) {
            if (programado) return
            programado = true
        }
        Thread {
            try { Thread.sleep(15_000) } catch (_: InterruptedException) {}
            enviar()
        }.apply { isDaemon = true; start() }
    }

    private fun enviar() {
        val lineas = synchronized(cola) {
            val l = ArrayList<String>()
            while (l.size < TOPE_LINEAS && cola.isNotEmpty()) l.add(cola.removeFirst())
            l
        }
        synchronized(this) { programado = false }
        if (lineas.isEmpty()) return
        // Sin una base http(s) de voz no se envía nada.
        val base = Config.vozUrl.takeIf { it.startsWith("http") }?.trimEnd('/') ?: return
        val cuerpo = "diag ${BuildConfig.VERSION_NAME} · ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.SDK_INT}\n" +
            lineas.joinToString("\n")
        Fallos.reportar(cuerpo, "$base/voz/fallo")
        // Si quedó más en la cola, programa otro lote.
        synchronized(cola) { if (cola.isNotEmpty()) programarEnvio() }
    }
}
