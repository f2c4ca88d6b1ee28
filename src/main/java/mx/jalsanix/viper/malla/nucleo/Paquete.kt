/*
 * Turns a mesh packet into its wire form (a 24-byte header, then the body) and back again. aBytes
 * writes the magic, version, type code, id, origin, TTL, hops and emission time ahead of the body.
 * leer checks length, magic, version and type before it rebuilds an instance, and returns null if
 * any check fails. Forwarding goes through reenviado, which returns a new packet with TTL one
 * lower and hops one higher and leaves the original untouched.
 */
package mx.jalsanix.viper.malla.nucleo

/**
 * Paquete de la malla de Jalsanix.
 *
 * Formato binario: cabecera FIJA de 24 bytes + cuerpo de hasta 4096 bytes.
 *
 *  off  tam  campo
 *  ───  ───  ─────────────────────────────────────────────────
 *   0    2   magia 0x56 0x4D ("VM")   — los paquetes con otra magia se
 *                                        descartan sin reenviar.
 *   2    1   versión 0x01
 *   3    1   tipo  (Tipo.codigo)
 *   4    8   id único: origen(4) + consecutivo(4)
 *  12    4   origen: ID corto del emisor (4 bytes)
 *  16    1   TTL vigente (se decrementa en cada salto)
 *  17    1   saltos recorridos (lo anota cada nodo que reenvía)
 *  18    6   hora de emisión (ms en 48 bits)
 *  24    N   cuerpo (≤ 4096 bytes)
 *
 * El id es un Long: los 4 bytes más altos son el origen y los más bajos
 * el contador.
 *
 * La clase es inmutable: [reenviado] devuelve una COPIA con el TTL
 * decrementado y los saltos crecidos, nunca toca el original.
 */
class Paquete(
    val tipo: Tipo,
    val id: Long,
    val origen: Int,
    val ttl: Int,
    val saltos: Int,
    val hora: Long,
    val cuerpo: ByteArray
) {

    /** Con TTL agotado se entrega, pero ya no se reenvía. */
    val reenviable: Boolean
        get() = ttl > 0 && tipo != Tipo.HOLA_DIRECTO

    /**
     * Copia lista para reenvío: TTL-1, saltos+1. Null si el TTL ya era 0
     * (el paquete se entrega localmente pero no se propaga más lejos).
     */
    fun reenviado(): Paquete? {
        // A TTL of 0 stops here. A packet with TTL 1 yields a copy with TTL 0 and one more hop,
        // which the next node still delivers but reenviable keeps from going any further.
        if (ttl <= 0) return null
        // The copy receives the same body array reference, not a duplicate of it.
        return Paquete(tipo, id, origen, ttl - 1, saltos + 1, hora, cuerpo)
    }

    /** Serialización a bytes. */
    fun aBytes(): ByteArray {
        // Size is header plus body, so an empty body gives exactly 24 bytes, the minimum that leer
        // accepts.
        val b = ByteArray(CABECERA + cuerpo.size)
        b[0] = MAGIA0.toByte(); b[1] = MAGIA1.toByte(); b[2] = VERSION.toByte()
        b[3] = tipo.codigo.toByte()
        // The id comes from idDe: origen 5 with contador -1 gives 0x00000005FFFFFFFF, because
        // masking the counter keeps its sign from spilling into the origin half.
        Bytes.ponLong(b, 4, id); Bytes.ponInt(b, 12, origen)
        // Each field has one byte, so values are clamped first: saltos 300 is written as 255 and a
        // negative TTL as 0, matching the unsigned 0..255 that leer reads back.
        b[16] = ttl.coerceIn(0, 255).toByte(); b[17] = saltos.coerceIn(0, 255).toByte()
        Bytes.pon48(b, 18, hora)
        System.arraycopy(cuerpo, 0, b, CABECERA, cuerpo.size)
        return b
    }

    /**
     * The id is printed in hex so its origin half and counter half can be read apart.
     */
    override fun toString() =
        "Paquete($tipo id=${java.lang.Long.toHexString(id)} de=$origen ttl=$ttl saltos=$saltos ${cuerpo.size} B)"

    companion object {
        private const val MAGIA0 = 0x56      // 'V'
        private const val MAGIA1 = 0x4D      // 'M'
        const val VERSION = 1
        const val CABECERA = 24
        const val CUERPO_MAX = 4096

        /** id de origen+consecutivo (ver cabecera del archivo). */
        fun idDe(origen: Int, contador: Int): Long =
            (origen.toLong() shl 32) or (contador.toLong() and 0xFFFFFFFFL)

        /** null si la magia, la versión o el tipo no cuadran: se descarta. */
        fun leer(b: ByteArray, largo: Int = b.size): Paquete? {
            // Accepts lengths from 24 to 4120 (24 + 4096), and only the first largo bytes are
            // read, so a larger buffer can be passed with the real length.
            if (largo < CABECERA || largo > CABECERA + CUERPO_MAX) return null
            if (b[0] != MAGIA0.toByte() || b[1] != MAGIA1.toByte()) return null
            if ((b[2].toInt() and 0xFF) != VERSION) return null
            // Tipo.de returns null for an unknown type code, so such a packet is dropped the same
            // way as one with bad magic.
            val tipo = Tipo.de(b[3].toInt() and 0xFF) ?: return null
            return Paquete(
                tipo = tipo,
                id = Bytes.leeLong(b, 4),
                origen = Bytes.leeInt(b, 12),
                ttl = b[16].toInt() and 0xFF,
                saltos = b[17].toInt() and 0xFF,
                hora = Bytes.lee48(b, 18),
                cuerpo = b.copyOfRange(CABECERA, largo)
            )
        }
    }
}
