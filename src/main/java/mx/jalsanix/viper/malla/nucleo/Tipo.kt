/*
 * Maps each packet kind to the code byte at offset 3 and tells which kinds Relevo keeps in its
 * history for neighbors that join later.
 */
package mx.jalsanix.viper.malla.nucleo

/** Tipo de paquete de la malla (byte del off 3). */
enum class Tipo(val codigo: Int) {
    HOLA(0x01),        // Hola.
    HOLA_DIRECTO(0x02),// Igual, pero nunca se reenvía.
    VOZ_INICIO(0x03),  // Primera trama de voz.
    VOZ(0x04),         // Trama de voz.
    VOZ_FIN(0x05),     // Fin de la voz.
    ALERTA(0x06),      // Estado de pánico. SE GUARDA.
    TEXTO(0x07),       // Texto. SE GUARDA.
    FIN_PANICO(0x08);  // Fin del pánico. SE GUARDA.

    /** Los paquetes que se guardan para pasarlos a vecinos nuevos: alertas
     *  y texto (y su cierre). La voz es efímera: si no se oyó, no existe. */
    val seGuarda: Boolean get() = this == ALERTA || this == TEXTO || this == FIN_PANICO

    companion object {
        /**
         * Searches the eight entries in order; a code with no match, such as 0x00, gives null.
         */
        fun de(codigo: Int): Tipo? = entries.firstOrNull { it.codigo == codigo }
    }
}
