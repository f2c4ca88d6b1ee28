package mx.jalsanix.viper.ubicacion

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import mx.jalsanix.viper.core.Bitacora
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * La cola de lecturas por enviar, guardada en disco para que sobreviva a un reinicio.
 * Los envíos son por lotes de [LOTE]; un lote sale de la cola solo cuando el servidor lo acepta.
 */
class Posiciones(ctx: Context) {

    /** Lo que contestó el servidor: [red] si ni se pudo hablar con él; [modo] el que manda. */
    class Resultado(val ok: Boolean, val codigo: Int, val error: String?, val red: Boolean, val modo: String?)

    private val archivo = File(ctx.applicationContext.filesDir, "ubicacion_cola.json")
    private val cola = ArrayList<Lectura>()

    val tamano: Int @Synchronized get() = cola.size

    @Synchronized
    fun cargar() {
        try {
            if (!archivo.exists()) return
            val a = JSONArray(archivo.readText())
            val leidas = ArrayList<Lectura>()
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                fun entero(k: String) = if (o.isNull(k)) null else o.optInt(k)
                leidas.add(Lectura(o.getDouble("lat"), o.getDouble("lng"), entero("precision"),
                    entero("vel"), entero("rumbo"), entero("bateria"), o.optLong("at")))
            }
            // Lo guardado va antes de lo que se haya leído mientras se cargaba.
            cola.addAll(0, leidas)
            recortar()
        } catch (e: Throwable) { Bitacora.e("Ubicación: no se pudo leer la cola", e) }
    }

    @Synchronized
    fun guardar() {
        try {
            val a = JSONArray()
            for (l in cola) a.put(l.objeto())
            val tmp = File(archivo.path + ".tmp")
            tmp.writeText(a.toString())
            tmp.renameTo(archivo)
        } catch (e: Throwable) { Bitacora.e("Ubicación: no se pudo guardar la cola", e) }
    }

    @Synchronized
    fun agregar(l: Lectura) {
        cola.add(l)
        recortar()
        guardar()
    }

    // Sin red por mucho tiempo: se quedan las más nuevas.
    private fun recortar() {
        if (cola.size > MAXIMO) cola.subList(0, cola.size - MAXIMO).clear()
    }

    /** Envía las [LOTE] lecturas más viejas; si el servidor las acepta, salen de la cola. */
    fun enviar(api: String, token: String): Resultado {
        val lote = synchronized(this) { cola.take(LOTE) }
        if (lote.isEmpty()) return Resultado(true, 200, null, false, null)
        val cuerpo = JSONObject().put("lecturas", JSONArray().apply { lote.forEach { put(it.objeto()) } })
        val r = post("$api/voz/api/ubicacion", token, cuerpo)
        if (r.ok) synchronized(this) {
            // Solo se quitan las que se mandaron.
            val mandadas = lote.toHashSet()
            cola.removeAll { it in mandadas }
            guardar()
        }
        return r
    }

    /** Avisa al servidor si se comparte o no la ubicación. */
    fun compartir(api: String, token: String, on: Boolean): Resultado =
        post("$api/voz/api/ubicacion/compartir", token, JSONObject().put("on", on))

    private fun post(url: String, token: String, cuerpo: JSONObject): Resultado {
        val rq = try {
            Request.Builder().url(url)
                .header("Authorization", "Bearer $token")
                .post(cuerpo.toString().toRequestBody(JSON))
                .build()
        } catch (e: IllegalArgumentException) {
            return Resultado(false, 0, "url", false, null)
        }
        return try {
            http.newCall(rq).execute().use { resp ->
                val j = try { JSONObject(resp.body?.string().orEmpty()) } catch (_: Throwable) { JSONObject() }
                val ok = resp.isSuccessful && j.optBoolean("ok")
                Resultado(ok, resp.code, j.optString("error").ifBlank { null }, false,
                    j.optString("modo").ifBlank { null })
            }
        } catch (e: IOException) {
            Resultado(false, 0, e.javaClass.simpleName, true, null)
        }
    }

    private companion object {
        const val LOTE = 50
        const val MAXIMO = 2_000
        val JSON = "application/json; charset=utf-8".toMediaType()
        val http: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS).build()
    }
}
