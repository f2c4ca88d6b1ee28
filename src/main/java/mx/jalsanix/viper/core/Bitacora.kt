/*
 * Sends debug, info and error messages to the Android log, all under one shared tag.
 */
package mx.jalsanix.viper.core

import android.util.Log

/** Bitácora única. */
object Bitacora {
    private const val ETIQUETA = "Viper"

    fun d(mensaje: String) {
        Log.d(ETIQUETA, mensaje)
    }

    fun i(mensaje: String) {
        Log.i(ETIQUETA, mensaje)
    }

    /**
     * The cause is optional; without it, only the message is logged.
     */
    fun e(mensaje: String, causa: Throwable? = null) {
        Log.e(ETIQUETA, mensaje, causa)
    }
}
