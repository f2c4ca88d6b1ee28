package mx.jalsanix.viper.ui

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Config
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Caché en disco de los archivos VERSIONADOS del frontend (con su hash en el
 * nombre, ".v7f3a1c9e.js"). Como esos nombres son inmutables, guardamos una
 * copia en el teléfono y la servimos desde ahí.
 *
 * RIGOR: solo vale para el diseño. [ESTATICO] descarta cualquier URL que no
 * matchee un archivo versionado (los .json nunca matchean). Si la copia fallara
 * o no estuviera, el archivo vuelve a salir por la red de verdad.
 */
object CacheEstatica {

    private val cliente: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true).build()
    }

    /**
     * A single thread runs pruning and refreshes one at a time.
     */
    private val fondo = Executors.newSingleThreadExecutor()
    private val bajando: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Volatile
    private var carpeta: File? = null

    @Volatile
    private var agente: String = ""

    private val deDisco = AtomicInteger(0)
    private val bajados = AtomicInteger(0)

    /** Tope duro del almacén (40 MB). */
    private const val TOPE_BYTES = 40L * 1024 * 1024

    /** Tras pasado este lapso se recarga el archivo, en FONDO (servimos lo guardado). */
    private const val VOLVER_A_BAJAR_MS = 3L * 24 * 60 * 60 * 1000

    /** Solo archivos versionados propios de la app. Los datos van por otras rutas y no matchean. */
    private val ESTATICO = Regex("^/(assets|modules)/.+\\.v[0-9a-z]+\\.(js|css|woff2|woff|ttf|png|jpg|jpeg|webp|gif|svg|ico)$")

    fun iniciar(contexto: Context) {
        if (carpeta != null) return
        val d = File(contexto.applicationContext.filesDir, "estatico").apply { mkdirs() }
        carpeta = d
        // If the default agent throws, it stays empty and requests go without a User-Agent header.
        agente = try {
            WebSettings.getDefaultUserAgent(contexto.applicationContext) + Config.UA_SUFIJO
        } catch (e: Throwable) { "" }
        // Limpiamos basura de sesiones anteriores en FONDO y vigilamos el tamaño.
        fondo.execute {
            try { d.listFiles()?.filter { it.name.endsWith(".mp3") || it.name.endsWith(".ogg") }?.forEach { it.delete() } } catch (e: Throwable) {}
            podar(d)
        }
    }

    /**
     * Devuelve la respuesta servida desde disco, o null para que la WebView
     * siga por la red.
     */
    fun responder(peticion: WebResourceRequest): WebResourceResponse? {
        val dir = carpeta ?: return null
        if (!"GET".equals(peticion.method, true)) return null
        val uri = peticion.url
        if (uri.scheme != "https") return null
        // Solo archivos de NUESTRO dominio, y solo plantillas versionadas.
        val nuestro = Uri.parse(Config.SITIO).host ?: return null
        if (uri.host != nuestro) return null
        // The disk name comes from the path alone, so URLs with different queries would share one
        // file.
        if (!uri.query.isNullOrEmpty()) return null // .js?v=2 es otro recurso: lo baja la red
        val ruta = uri.path ?: return null
        if (!ESTATICO.matches(ruta)) return null
        // Un rango parcial (medios) jamás se sirve desde acá.
        if (peticion.requestHeaders.keys.any { it.equals("Range", true) }) return null

        val archivo = File(dir, nombreDe(ruta))
        val url = uri.toString()

        // An empty file is treated as missing and downloaded again.
        if (archivo.isFile && archivo.length() > 0) {
            deDisco.incrementAndGet()
            // Ya lo tenemos: servimos al toque, y si está viejo lo renovamos
            // en segundo plano para la PRÓXIMA vez (nunca bloquea esta).
            if (System.currentTimeMillis() - archivo.lastModified() > VOLVER_A_BAJAR_MS) volverABajar(url, archivo)
            return respuesta(archivo, ruta)
        }
        // Primera vez: bajamos a disco (en este mismo hilo) y servimos desde ahí.
        // Si falla, que la red de verdad lo resuelva.
        if (!bajar(url, archivo)) return null
        bajados.incrementAndGet(); return respuesta(archivo, ruta)
    }

    // ----- internos -----

    /** Nombre en disco determinista por ruta: sobrevive al reinicio de la app. */
    private fun nombreDe(ruta: String): String {
        // For example, "/assets/app.v7f3a1c9e.js" becomes 40 hex characters plus ".js". The
        // extension is kept on the file.
        val h = MessageDigest.getInstance("SHA-1").digest(ruta.toByteArray(Charsets.UTF_8))
        val hex = h.joinToString("") { "%02x".format(it) }
        return hex + "." + ruta.substringAfterLast('.')
    }

    /** Descarga `url` a `destino` (vía .tmp para no guardar medias bajadas). True si quedó listo. */
    private fun bajar(url: String, destino: File): Boolean {
        // The nanoTime suffix gives each download its own tmp file. A request thread and the
        // background refresh can fetch the same path at once without writing into one file.
        val tmp = File(destino.parentFile, destino.name + "." + System.nanoTime() + ".tmp")
        return try {
            val b = Request.Builder().url(url)
            if (agente.isNotEmpty()) b.header("User-Agent", agente)
            cliente.newCall(b.build()).execute().use { r ->
                if (!r.isSuccessful) return false
                val cuerpo = r.body ?: return false
                // Por las dudas: si la URL no era estática (nos rebotó a otra cosa), no la guardamos.
                val tipo = r.header("Content-Type")?.lowercase().orEmpty()
                // A redirect to an HTML page would otherwise be stored under a versioned name and
                // served for a whole year.
                if (tipo.startsWith("text/html")) return false
                tmp.outputStream().use { cuerpo.byteStream().copyTo(it) }
            }
            // The rename happens only after the whole body is written, so a failed or partial
            // download never replaces a good copy. If the rename succeeds, the finally block finds
            // no tmp left to delete.
            tmp.length() > 0 && tmp.renameTo(destino)
        } catch (t: Throwable) {
            Bitacora.d("CacheEstatica: no se pudo bajar $url (${t})")
            false
        } finally {
            if (tmp.exists()) tmp.delete()
        }
    }

    /** Renueva en segundo plano sin pisar el archivo si la bajada falla. */
    private fun volverABajar(url: String, archivo: File) {
        if (!bajando.add(url)) return
        // The timestamp is bumped before the download even starts. Later requests then skip the
        // refresh for another three days, even if this attempt fails. The set above only guards
        // against duplicates while one is in flight.
        archivo.setLastModified(System.currentTimeMillis()) // marco ya, para no pedirlo cien veces
        fondo.execute {
            try { bajar(url, archivo) } finally { bajando.remove(url) }
        }
    }

    private fun respuesta(archivo: File, ruta: String): WebResourceResponse? {
        // Unknown extensions return null, sending the request to the network.
        val (mime, codificacion) = when (ruta.substringAfterLast('.').lowercase()) {
            "js" -> "text/javascript" to "utf-8"
            "css" -> "text/css" to "utf-8"
            "woff2" -> "font/woff2" to null
            "woff" -> "font/woff" to null
            "ttf" -> "font/ttf" to null
            "png" -> "image/png" to null
            "jpg", "jpeg" -> "image/jpeg" to null
            "webp" -> "image/webp" to null
            "gif" -> "image/gif" to null
            "svg" -> "image/svg+xml" to "utf-8"
            "ico" -> "image/x-icon" to null
            else -> return null
        }
        return try {
            WebResourceResponse(
                mime, codificacion, 200, "OK",
                mapOf(
                    "Cache-Control" to "public, max-age=31536000, immutable",
                    "Access-Control-Allow-Origin" to "*",
                    "Content-Length" to archivo.length().toString(),
                ),
                archivo.inputStream(),
            )
        } catch (t: Throwable) {
            Bitacora.d("CacheEstatica: no se pudo leer ${archivo.name} (${t})"); null
        }
    }

    /** Mantiene el almacén bajo el tope, borrando primero lo más viejo. */
    private fun podar(dir: File) {
        try {
            val todos = dir.listFiles() ?: return
            // Los .tmp de más de una hora son bajadas muertas.
            val ahora = System.currentTimeMillis()
            // Only tmp files older than one hour are removed, so a download still running is left
            // alone.
            todos.filter { it.name.endsWith(".tmp") && ahora - it.lastModified() > 3600_000 }.forEach { it.delete() }
            val vivos = todos.filter { it.isFile && !it.name.endsWith(".tmp") }.sortedBy { it.lastModified() }
            var total = vivos.sumOf { it.length() }
            if (total <= TOPE_BYTES) return
            for (f in vivos) {
                // Pruning stops at three quarters of the cap (30 MB of 40 MB), which leaves
                // headroom before the next pass. Files are removed oldest first.
                if (total <= TOPE_BYTES * 3 / 4) break
                total -= f.length(); f.delete()
            }
        } catch (t: Throwable) { Bitacora.d("CacheEstatica: poda fallida (${t})") }
    }

    /** Estadística para la pantalla, ej. "5 del teléfono · 2 bajados · 7 guardados, 320 KB". */
    fun resumen(): String {
        val d = carpeta ?: return "sin carpeta"
        val vivos = d.listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") }.orEmpty()
        val kb = vivos.sumOf { it.length() } / 1024
        return "${deDisco.get()} del teléfono · ${bajados.get()} bajados · ${vivos.size} guardados, $kb KB"
    }
}
