package mx.jalsanix.viper.core

import android.app.Application

/** Lo que Registro busca por reflexión para montar la voz. */
interface FabricaVoz {
    fun crear(app: Application, sesion: Sesion): VozBridge
}
