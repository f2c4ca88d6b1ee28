package mx.jalsanix.viper.update

import android.content.Context
import android.os.Build
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.Registro
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Revisa, localiza y descarga actualizaciones de la app.
 *
 * Si `Config.HAY_VERSION` es false no se toca la red en absoluto.
 */
class Actualizador(private val contexto: Context) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Igual que [revisar], pero se acuerda de la última vez: solo llega a la
     * red cada [DOCE_HORAS].
     */
    suspend fun revisarEnSilencio(): VersionRemota? {
        val almacen = Registro.almacen
        val ahora = System.currentTimeMillis()
        if (ahora - almacen.ultimaRevisionUpdate < DOCE_HORAS) return null
        almacen.ultimaRevisionUpdate = ahora
        val nueva = revisar() ?: return null
        Bitacora.i("Actualización disponible: ${nueva.versionName} (${nueva.versionCode})")
        return nueva
    }

    /** Baja la APK de [v] a la caché, informando el avance en porcentaje.
     *  `null` si falla o si la huella no coincide. */
    suspend fun descargar(v: VersionRemota, avance: (Int) -> Unit = {}): File? =
        withContext(Dispatchers.IO) {
            val apk = File(contexto.cacheDir, "apk")
            apk.mkdirs()
            apk.listFiles()?.forEach { it.delete() }

            val destino = File(apk, "viper-${v.versionCode}.apk")
            try {
                val pedido = Request.Builder().url(v.url).build()
                http.newCall(pedido).execute().use { r ->
                    val cuerpo = r.body ?: return@withContext null
                    if (!r.isSuccessful) return@withContext null
                    val total = cuerpo.contentLength()
                    var leido = 0L
                    cuerpo.byteStream().use { entrada ->
                        destino.outputStream().use { salida ->
                            val b = ByteArray(64 * 1024)
                            while (true) {
                                val n = entrada.read(b)
                                if (n <= 0) break
                                salida.write(b, 0, n)
                                leido += n
                                if (total > 0) avance(((leido * 100) / total).toInt())
                            }
                        }
                    }
                }
                if (v.sha256.isNotBlank()) {
                    val real = sha256(destino)
                    if (!real.equals(v.sha256, ignoreCase = true)) {
                        Bitacora.e("La APK bajada no coincide con su huella; se descarta")
                        destino.delete()
                        return@withContext null
                    }
                }
                destino
            } catch (e: Exception) {
                Bitacora.e("Falló la descarga de la actualización", e)
                destino.delete()
                null
            }
        }

    /** `null` si no hay nada que ofrecer, no aplica a este equipo o la versión
     *  está omitida (y no es obligatoria). */
    suspend fun revisar(): VersionRemota? = withContext(Dispatchers.IO) {
        if (!Config.HAY_VERSION) return@withContext null
        try {
            val pedido = Request.Builder()
                .url(Config.VERSION_JSON)
                .header("User-Agent", "ViperAndroid/1.3.3-pruebas")
                .build()
            val cuerpo = http.newCall(pedido).execute().use { r ->
                if (r.isSuccessful) r.body?.string() else null
            } ?: return@withContext null

            val v = VersionRemota.de(cuerpo) ?: return@withContext null
            if (v.versionCode <= 27) return@withContext null
            if (Build.VERSION.SDK_INT < v.minSdk) {
                Bitacora.i("Hay versión nueva pero pide Android ${v.minSdk}")
                return@withContext null
            }
            // La omisión se respeta, salvo que la nueva marque el versionCode
            // como obligatorio.
            if (!v.obligatoriaPara(27) &&
                v.versionCode == Registro.almacen.versionOmitida) return@withContext null
            v
        } catch (e: Exception) {
            // Revisar no debe tumbar nada: sin red simplemente no hay aviso.
            Bitacora.d("No se pudo revisar la versión: ${e.message}")
            null
        }
    }

    private fun sha256(archivo: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        archivo.inputStream().use { ins ->
            val b = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(b)
                if (n <= 0) break
                md.update(b, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /** Cada cuánto se consulta la red por una versión nueva. */
        const val DOCE_HORAS = 12L * 60 * 60 * 1000
    }
}
