package mx.jalsanix.viper.core

import kotlinx.coroutines.flow.StateFlow

/**
 * El contrato. Quien lo usa no sabe de la implementación de la voz; VozApagada lo
 * cumple sin hacer nada.
 */
interface VozRadio : VozBridge {
    val flujo: StateFlow<VozUi>
    fun contexto(par: Par?)

    fun apretar()
    fun soltar()

    /**
     * Opens by the par's id, so implementations supply only abrirCanal.
     */
    fun abrirCanalCon(par: Par) = abrirCanal(par.id)

    /** Apaga la voz. */
    fun apagar()
}
