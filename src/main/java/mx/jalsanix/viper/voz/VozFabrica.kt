package mx.jalsanix.viper.voz

import android.app.Application

import mx.jalsanix.viper.core.FabricaVoz
import mx.jalsanix.viper.core.Sesion
import mx.jalsanix.viper.core.VozBridge

/**
 * Fábrica que crea el puente de voz real (VozReal).
 */
object VozFabrica : FabricaVoz {
    /**
     * Each call builds a new VozReal; nothing is cached here.
     */
    override fun crear(app: Application, sesion: Sesion): VozBridge = VozReal(app, sesion)
}
