/*
 * Decodes the radio's compressed audio: IMA ADPCM, 4 bits a sample, mono, 16 kHz. Each `datos` of a
 * radio:audio event is one block:
 *
 *   byte 0-1  first sample, int16 little-endian (also the predictor the codes start from)
 *   byte 2    step index, 0..88
 *   byte 3    reserved (0)
 *   byte 4..  the codes, two a byte, low nibble first
 *
 * A block of n bytes gives 1 + 2 * (n - 4) samples. A block shorter than its header, or with a step
 * index out of range, gives no samples.
 */
package mx.jalsanix.viper.radio

/** IMA ADPCM de la radio a PCM de 16 bits, y el PCM a bytes con ganancia para [VozEntrante]. */
object AdpcmRx {

    // La voz de la radio llega baja: se sube al doble, recortando en vez de dar la vuelta.
    private const val GANANCIA = 2

    private val INDICES = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)

    private val PASOS = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
    )

    /** Un bloque (ver arriba) a muestras de 16 bits; vacío si el bloque no sirve. */
    fun decodificar(bytes: ByteArray): ShortArray {
        if (bytes.size < 4) return ShortArray(0)
        var muestra = ((bytes[0].toInt() and 0xFF) or (bytes[1].toInt() shl 8)).toShort().toInt()
        var indice = bytes[2].toInt() and 0xFF
        if (indice > 88) return ShortArray(0)

        val salida = ShortArray(1 + 2 * (bytes.size - 4))
        salida[0] = muestra.toShort()
        var n = 1
        for (i in 4 until bytes.size) {
            val b = bytes[i].toInt() and 0xFF
            for (codigo in intArrayOf(b and 0x0F, b ushr 4)) {
                val paso = PASOS[indice]
                var dif = paso shr 3
                if (codigo and 4 != 0) dif += paso
                if (codigo and 2 != 0) dif += paso shr 1
                if (codigo and 1 != 0) dif += paso shr 2
                muestra = (if (codigo and 8 != 0) muestra - dif else muestra + dif).coerceIn(-32768, 32767)
                indice = (indice + INDICES[codigo and 7]).coerceIn(0, 88)
                salida[n++] = muestra.toShort()
            }
        }
        return salida
    }

    /** Muestras a PCM de 16 bits little-endian, con [GANANCIA]. */
    fun aBytesConGanancia(pcm: ShortArray): ByteArray {
        val b = ByteArray(pcm.size * 2)
        for (i in pcm.indices) {
            val v = (pcm[i] * GANANCIA).coerceIn(-32768, 32767)
            b[2 * i] = v.toByte()
            b[2 * i + 1] = (v shr 8).toByte()
        }
        return b
    }
}
