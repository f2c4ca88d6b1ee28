/*
 * Reads and writes 16-, 32-, 48- and 64-bit integers at an offset in a byte array, most
 * significant byte first. There are no bounds checks beyond the array's own. Writers keep only the
 * low bits that fit. The 16- and 48-bit readers return the value unsigned, while the 32- and
 * 64-bit readers return it signed.
 */
package mx.jalsanix.viper.malla.nucleo

/**
 * Helpers de lectura/escritura de enteros en bytes, byte a byte y SIEMPRE en orden de red
 * (big-endian).
 */
object Bytes {

    fun ponInt(b: ByteArray, o: Int, v: Int) {
        // For example, 0x01020304 is stored as 01 02 03 04 starting at o.
        b[o]     = (v ushr 24).toByte()
        b[o + 1] = (v ushr 16).toByte()
        b[o + 2] = (v ushr 8).toByte()
        b[o + 3] = v.toByte()
    }

    /**
     * Masking with 0xFF stops sign extension: byte 0x80 would otherwise become -128 and fill the
     * upper bits with ones.
     */
    fun leeInt(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 24) or
            ((b[o + 1].toInt() and 0xFF) shl 16) or
            ((b[o + 2].toInt() and 0xFF) shl 8) or
            (b[o + 3].toInt() and 0xFF)

    fun ponLong(b: ByteArray, o: Int, v: Long) {
        ponInt(b, o, (v ushr 32).toInt())
        ponInt(b, o + 4, v.toInt())
    }

    /**
     * The low half is masked because a low word such as 0x80000000 would otherwise turn the upper
     * 32 bits into ones.
     */
    fun leeLong(b: ByteArray, o: Int): Long =
        (leeInt(b, o).toLong() shl 32) or (leeInt(b, o + 4).toLong() and 0xFFFFFFFFL)

    /** 48 bits (6 bytes): solo se escriben los 48 bits bajos de [v]. */
    fun pon48(b: ByteArray, o: Int, v: Long) {
        b[o]     = (v ushr 40).toByte()
        b[o + 1] = (v ushr 32).toByte()
        b[o + 2] = (v ushr 24).toByte()
        b[o + 3] = (v ushr 16).toByte()
        b[o + 4] = (v ushr 8).toByte()
        b[o + 5] = v.toByte()
    }

    fun lee48(b: ByteArray, o: Int): Long {
        var v = 0L
        // The result is in 0 to 2^48 - 1 and is never negative.
        for (i in 0 until 6) v = (v shl 8) or (b[o + i].toLong() and 0xFFL)
        return v
    }

    fun ponShort(b: ByteArray, o: Int, v: Int) {
        b[o]     = (v ushr 8).toByte()
        b[o + 1] = v.toByte()
    }

    /**
     * Returns 0 to 65535; byte values are not sign-extended.
     */
    fun leeShort(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
}
