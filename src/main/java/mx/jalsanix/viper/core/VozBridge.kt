/*
 * Voice contract: take a Toque, open or hang up a channel, and report its EstadoVoz.
 */
package mx.jalsanix.viper.core

interface VozBridge {
    fun alRecibirToque(toque: Toque)
    fun abrirCanal(conJalsanixId: Long)
    fun colgar()
    fun estado(): EstadoVoz
}
