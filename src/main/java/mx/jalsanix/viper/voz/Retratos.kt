/*
 * Turns a user's avatar or name into a round 256-pixel portrait for the call screen. `bajar`
 * fetches the image on the IO dispatcher, decodes it, crops and masks it with `circular`, and
 * keeps the result in a small access-ordered cache keyed by URL. `deIniciales` draws a colored
 * circle with the letters from `iniciales` and a tone from `colorDe`, with no network involved.
 * The cache is the only shared state, and every read or write goes through a lock on it.
 */
package mx.jalsanix.viper.voz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.jalsanix.viper.core.Bitacora
import java.net.HttpURLConnection
import java.net.URL

/**
 * Retratos redondos para la pantalla de llamada: el avatar descargado y
 * recortado en círculo, o un círculo con las iniciales del nombre sobre un
 * color derivado del id. Cache LRU en memoria para no bajar la misma foto
 * dos veces.
 */
object Retratos {

    /**
     * Side in pixels of every downloaded portrait, and the default side for the initials portrait.
     */
    private const val LADO = 256

    /**
     * Access order (the `true` argument) makes a cache hit count as recent use, so the eviction
     * below drops the least recently read entry once a 13th is added.
     */
    private val cache = object : LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean = size > 12
    }

    /** Descarga y recorta el avatar; null si no hay foto utilizable. */
    suspend fun bajar(ctx: Context, url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        // A cache hit returns at once, without switching threads or opening a connection.
        synchronized(cache) { cache[url]?.let { return it } }
        return withContext(Dispatchers.IO) {
            var c: HttpURLConnection? = null
            try {
                c = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000
                    readTimeout = 8000
                    instanceFollowRedirects = true
                }
                // Non-2xx replies give null, and the failure is not cached, so a later call
                // retries.
                if (c.responseCode !in 200..299) return@withContext null
                c.inputStream.use { ins ->
                    val src = BitmapFactory.decodeStream(ins) ?: return@use null
                    // An undecodable body yields null from `use`, so `also` never caches it.
                    circular(src)
                }?.also { synchronized(cache) { cache[url] = it } }
            } catch (e: Exception) {
                Bitacora.d("Voz: sin avatar: ${e.message}")
                null
            } finally {
                // Runs on success, early return and exception alike.
                c?.disconnect()
            }
        }
    }

    /** Iniciales de las dos primeras palabras ("Ana María") → "AM". */
    fun iniciales(nombre: String): String {
        val partes = nombre.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (partes.isEmpty()) return "?"
        // For example, "  ana  maría lópez" splits into three words, keeps two and gives "AM".
        return partes.take(2).joinToString(separator = "") { it.first().uppercase() }
    }

    /** Círculo con iniciales sobre fondo de color estable por identidad. */
    fun deIniciales(nombre: String, id: Long, lado: Int = LADO): Bitmap {
        val out = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888)
        val lienzo = Canvas(out)
        val fondo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorDe(id) }
        lienzo.drawOval(RectF(0f, 0f, lado.toFloat(), lado.toFloat()), fondo)
        val texto = iniciales(nombre)
        val tinta = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textSize = lado * 0.38f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val caja = Rect()
        tinta.getTextBounds(texto, 0, texto.length, caja)
        // Adding half the glyph height to the center baseline vertically centers the caps.
        lienzo.drawText(texto, lado / 2f, lado / 2f + caja.height() / 2f, tinta)
        return out
    }

    private fun colorDe(id: Long): Int {
        val tonos = intArrayOf(0xFF3F51B5.toInt(), 0xFF00796B.toInt(), 0xFF5D4037.toInt(),
            0xFF455A64.toInt(), 0xFF6A1B9A.toInt(), 0xFFC62828.toInt(),
            0xFF00838F.toInt(), 0xFF4E342E.toInt())
        // For example, id 10 gives 10 % 8 = 2, the third tone.
        return tonos[(kotlin.math.abs(id) % tonos.size).toInt()]
    }

    /** Recorta al centro y enmascara un óvalo. */
    private fun circular(origen: Bitmap): Bitmap {
        // For example, a 400×300 source gives a side of 300 and a crop starting at x 50, y 0.
        val lado = minOf(origen.width, origen.height)
        val recorte = Bitmap.createBitmap(
            origen, (origen.width - lado) / 2, (origen.height - lado) / 2, lado, lado
        )
        val escalado = Bitmap.createScaledBitmap(recorte, LADO, LADO, true)
        val salida = Bitmap.createBitmap(LADO, LADO, Bitmap.Config.ARGB_8888)
        val lienzo = Canvas(salida)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        lienzo.drawOval(RectF(0f, 0f, LADO.toFloat(), LADO.toFloat()), p)
        // `SRC_IN` keeps the photo's pixels only where the oval was already painted.
        p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        lienzo.drawBitmap(escalado, 0f, 0f, p)
        return salida
    }
}
