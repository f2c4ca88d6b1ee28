/*
 * Encodes and decodes the payloads of the HOLA, ALERTA, TEXTO and FIN DE PÁNICO mesh messages.
 * Each encoder chains a private Escritor over a ByteArrayOutputStream, and each decoder walks a
 * Lector through the same fields in the same order. Field order in a writer and its reader must
 * therefore change together. Texts go as a 2-byte big-endian length plus UTF-8, positions as two
 * 32-bit microdegree integers, and ids as 8-byte longs, all through Bytes. Decoders turn a short
 * or malformed body into null and ignore trailing bytes.
 */
package mx.jalsanix.viper.malla.nucleo

import java.io.ByteArrayOutputStream

/**
 * Cuerpos (payloads) de los mensajes de la malla VIPER.
 */
object Cuerpos {

    /**
     * Limits count UTF-16 chars and are applied on both write and read. A 300-char text is at most
     * 900 UTF-8 bytes, well within the 16-bit length prefix.
     */
    const val NOMBRE_MAX = 40
    const val TEXTO_ALERTA_MAX = 140
    const val TEXTO_MAX = 300

    // ===== HOLA =====

    class Hola(
        val nombre: String,
        val bateria: Int,
        val lat: Double,
        val lng: Double
    ) { val hayPosicion get() = lat != 0.0 || lng != 0.0 }

    /**
     * The layout is a 2-byte length plus the name, then one battery byte, then 8 position bytes.
     * Battery is clamped, so 300 becomes 255 and -5 becomes 0.
     */
    fun hola(h: Hola): ByteArray = Escritor()
        .texto(h.nombre, NOMBRE_MAX)
        .byte(h.bateria.coerceIn(0, 255))
        .posicion(h.lat, h.lng)
        .bytes()

    // ===== ALERTA =====

    class Alerta(
        val panico: Boolean,
        val texto: String,
        val lat: Double,
        val lng: Double,
        val panicoId: Long
    ) { val hayPosicion get() = lat != 0.0 || lng != 0.0 }

    /**
     * The layout is a flag byte, the text, 8 position bytes and an 8-byte id, for 19 bytes plus
     * the text.
     */
    fun alerta(a: Alerta): ByteArray = Escritor()
        .byte(if (a.panico) 1 else 0)
        .texto(a.texto, TEXTO_ALERTA_MAX)
        .posicion(a.lat, a.lng)
        .long(a.panicoId)
        .bytes()

    // ===== TEXTO =====

    class Texto(val texto: String)

    fun texto(t: Texto): ByteArray = Escritor().texto(t.texto, TEXTO_MAX).bytes()

    // ===== FIN DE PÁNICO =====

    class FinPanico(val panicoId: Long)

    fun finPanico(f: FinPanico): ByteArray = Escritor().long(f.panicoId).bytes()

    // ===== DECODIFICACIÓN (nunca tira excepción, devuelve null si el cuerpo no se lee) =====

    fun leerHola(b: ByteArray): Hola? = try {
        val l = Lector(b)
        val nombre = l.texto(NOMBRE_MAX)
        val bat = l.byte()
        val (lat, lng) = l.posicion()
        Hola(nombre, bat, lat, lng)
    } catch (_: Throwable) { null }

    fun leerAlerta(b: ByteArray): Alerta? = try {
        val l = Lector(b)
        // Any flag value other than 1 reads as not panic.
        val panico = l.byte() == 1
        val texto = l.texto(TEXTO_ALERTA_MAX)
        val (lat, lng) = l.posicion()
        Alerta(panico, texto, lat, lng, l.long())
    } catch (_: Throwable) { null }

    fun leerTexto(b: ByteArray): Texto? = try {
        Texto(Lector(b).texto(TEXTO_MAX))
    } catch (_: Throwable) { null }

    fun leerFinPanico(b: ByteArray): FinPanico? = try {
        FinPanico(Lector(b).long())
    } catch (_: Throwable) { null }

    /** Recorta por caracteres sin partir un par surrogate. */
    fun recorta(s: String, max: Int): String =
        s.takeIf { it.length <= max } ?: run {
            // If the last kept char would be the first half of a surrogate pair, one less char is
            // kept. For example, with max 40 and an emoji at indices 39–40, the result has 39
            // chars.
            val fin = if (Character.isHighSurrogate(s[max - 1])) max - 1 else max
            s.substring(0, fin)
        }

    // ===== Escritor/lector interno (big-endian) =====

    private class Escritor {
        private val out = ByteArrayOutputStream()
        fun byte(v: Int): Escritor { out.write(v and 0xFF); return this }
        fun int(v: Int): Escritor { val b = ByteArray(4); Bytes.ponInt(b, 0, v); out.write(b); return this }
        fun long(v: Long): Escritor { val b = ByteArray(8); Bytes.ponLong(b, 0, v); out.write(b); return this }
        fun texto(s: String, max: Int): Escritor {
            // Leading and trailing whitespace is removed before the length cut.
            val bytes = recorta(s.trim(), max).toByteArray(Charsets.UTF_8)
            val prefijo = ByteArray(2); Bytes.ponShort(prefijo, 0, bytes.size)
            out.write(prefijo); out.write(bytes)
            return this
        }
        fun posicion(lat: Double, lng: Double): Escritor {
            // Degrees become rounded millionths, so 19.4326 is stored as 19432600. Any value from
            // -180 to 180 fits easily in an Int.
            int(Math.round(lat * 1_000_000.0).toInt())
            int(Math.round(lng * 1_000_000.0).toInt())
            return this
        }
        fun bytes(): ByteArray = out.toByteArray()
    }

    private class Lector(private val b: ByteArray) {
        private var o = 0
        /**
         * The exception ends decoding, and the leer functions turn it into null.
         */
        private fun pide(n: Int) { if (o + n > b.size) throw IndexOutOfBoundsException("cuerpo corto") }
        fun byte(): Int { pide(1); return b[o++].toInt() and 0xFF }
        fun int(): Int { pide(4); return Bytes.leeInt(b, o).also { o += 4 } }
        fun long(): Long { pide(8); return Bytes.leeLong(b, o).also { o += 8 } }
        fun texto(max: Int): String {
            pide(2); val n = Bytes.leeShort(b, o); o += 2
            // The declared length is checked against the remaining bytes before decoding. Text
            // longer than max is cut again on the receiving side.
            pide(n); val s = String(b, o, n, Charsets.UTF_8); o += n
            return recorta(s, max)
        }
        /**
         * The left operand is evaluated first, so latitude is read before longitude, matching the
         * writer.
         */
        fun posicion(): Pair<Double, Double> = (int() / 1_000_000.0) to (int() / 1_000_000.0)
    }
}
