/*
 * Implements VozRadio with no effect: every command is a no-op and estado always answers APAGADO.
 */
package mx.jalsanix.viper.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** La voz que no hace nada: siempre APAGADO. */
object VozApagada : VozRadio {
    /**
     * Nothing ever writes this flow, so collectors only see the default VozUi, whose fase is
     * APAGADO.
     */
    override val flujo: StateFlow<VozUi> = MutableStateFlow(VozUi()).asStateFlow()
    override fun abrirCanal(conJalsanixId: Long) {}
    override fun soltar() {}
    override fun apretar() {}
    override fun alRecibirToque(toque: Toque) {}
    override fun colgar() {}
    override fun estado() = EstadoVoz.APAGADO
    override fun contexto(par: Par?) {}
    override fun apagar() {}
}
