/*
 * Handles an update request from the web page: it parses a JSON request, accepts it only if the
 * URL passes the host and path check and the hash is 64 hex characters, and requires install
 * permission before downloading anything. An atomic flag allows one download at a time, and the
 * coroutine's finally block always clears it. The coroutine reuses a cached file whose SHA-256
 * matches, or else downloads through Actualizador, then checks the archive's package and
 * versionCode before handing it to Instalador. Each stage reports to the page through avisar.
 */
package mx.jalsanix.viper.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import mx.jalsanix.viper.BuildConfig
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Diag
import mx.jalsanix.viper.core.Registro
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Actualización sin tiendas: la página web pide bajar una versión nueva y entregar el instalador.
 *
 * La página manda dos datos, ambos verificables acá: la **dirección del archivo** (solo se acepta bajo
 * `https://<nuestro servidor>/apk/…`) y su **huella sha256**.
 */
object ActualizacionEnApp {

    /**
     * Runs on the main dispatcher so page notices and the installer start there; SupervisorJob
     * keeps one failed launch from cancelling the scope for later requests.
     */
    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val enCurso = AtomicBoolean(false)
    private val HUELLA = Regex("^[0-9a-f]{64}$")

    /** La página web pidió actualizarse. [json]: `{ url, sha256, version }`. */
    fun empezar(contexto: Context, json: String) {
        val app = contexto.applicationContext
        // Malformed JSON gives a null request, so every field becomes empty and fails the check
        // below.
        val pedido = try { JSONObject(json) } catch (e: Exception) { null }
        val url = pedido?.optString("url").orEmpty()
        // Lowercased because sha256() produces lowercase hex and the two strings are compared
        // exactly.
        val huella = pedido?.optString("sha256").orEmpty().lowercase()
        val version = pedido?.optString("version").orEmpty()
        if (!direccionValida(url) || !HUELLA.matches(huella)) {
            Diag.evento("actualización: pedido rechazado (dirección o huella)"); avisar("error"); return
        }
        // Sin el permiso de instalar, no hay nada que bajar todavía: se abre su ajuste y se le avisa, en vez
        // de bajar el paquete para tirarlo después.
        if (!Instalador.puedeInstalar(app)) {
            Diag.evento("actualización: falta el permiso de instalar; se abre su ajuste")
            avisar("permiso")
            try { app.startActivity(Instalador.ajustesDeInstalacion(app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            catch (e: Exception) { Bitacora.e("No se pudo abrir el ajuste de instalar apps", e) }
            return
        }
        // Cerrojo: una sola descarga a la vez.
        if (!enCurso.compareAndSet(false, true)) return
        Diag.evento("actualización: empieza ($version)"); avisar("bajando", 0)
        ambito.launch {
            try {
                // Si el archivo ya está guardado y su huella coincide, se reusa en vez de volver a bajarlo.
                val guardada = File(File(app.cacheDir, "apk"), "viper-0.apk")
                var apk: File? = withContext(Dispatchers.IO) {
                    if (guardada.isFile && sha256(guardada) == huella) guardada else null
                }
                if (apk == null) {
                    // Bajar con el Actualizador, reportando el avance cada 2 puntos.
                    var ultimo = -1
                    val v = VersionRemota(versionCode = 0, versionName = version, url = url, sha256 = huella)
                    apk = Actualizador(app).descargar(v) { pct ->
                        if (pct >= ultimo + 2 || pct >= 100) { ultimo = pct; avisar("bajando", pct) }
                    }
                }
                // Copied to a val so the null check below smart-casts it for the later calls.
                val elegido = apk
                if (elegido == null) { Diag.evento("actualización: no se pudo bajar o la huella no coincide"); avisar("error"); return@launch }
                // Que sea Viper y de versión igual o más nueva; si no, se tira.
                if (!withContext(Dispatchers.IO) { esNuestra(app, elegido) }) {
                    Diag.evento("actualización: el archivo no es Viper o es más viejo; se descarta")
                    elegido.delete(); avisar("error"); return@launch
                }
                if (Instalador.instalar(app, elegido)) {
                    Diag.evento("actualización: pantalla de instalar abierta")
                    avisar("lista", 100)   // confirmar a la página
                } else avisar("error")
            } catch (e: Exception) {
                Bitacora.e("Falló la actualización desde la página", e); avisar("error")
            } finally {
                // Runs after success, errors and every return@launch, so the lock is never left
                // set.
                enCurso.set(false)
            }
        }
    }

    // Solo https en nuestro servidor, bajo /apk/ y terminando en .apk.
    private fun direccionValida(url: String): Boolean = try {
        val u = Uri.parse(url); val nuestro = Uri.parse("https://descargas.example").host
        // The host must equal the parsed host exactly, and the path must start with /apk/ and end
        // with .apk, as in /apk/x.apk.
        u.scheme == "https" && nuestro != null && u.host == nuestro && u.path.orEmpty().startsWith("/apk/") && u.path.orEmpty().endsWith(".apk")
    } catch (e: Exception) { false }

    // Mismo paquete que esta app y versionCode no menor al suyo.
    private fun esNuestra(contexto: Context, apk: File): Boolean = try {
        val info = @Suppress("DEPRECATION") contexto.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
        // Rejects archives from another package or with a versionCode below this build's; a parse
        // failure yields null and is rejected.
        info != null && info.packageName == contexto.packageName && info.versionCode >= BuildConfig.VERSION_CODE
    } catch (e: Exception) { false }

    // Huella del archivo, por pedazos.
    private fun sha256(archivo: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Reads 64 KiB chunks until read returns -1 at end of stream, so large files are never
        // loaded whole.
        archivo.inputStream().use { ent -> val buf = ByteArray(64 * 1024); while (true) { val n = ent.read(buf); if (n <= 0) break; md.update(buf, 0, n) } }
        // Each byte becomes two lowercase hex digits, giving the 64 characters that HUELLA
        // expects.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Avisarle a la web el estado de la actualización (permiso, bajando con %, lista o error). */
    private fun avisar(estado: String, pct: Int = -1) {
        // For example, avisar("bajando", 40) builds {estado:'bajando',pct:40}, and the default -1
        // leaves pct out.
        val cuerpo = if (pct >= 0) "{estado:'$estado',pct:$pct}" else "{estado:'$estado'}"
        // The && guard skips the call when the page defines no handler; if aLaPagina is null,
        // nothing is sent.
        Registro.aLaPagina?.invoke("window.__viperActualizacion && __viperActualizacion($cuerpo)")
    }
}
