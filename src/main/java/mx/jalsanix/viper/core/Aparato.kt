package mx.jalsanix.viper.core

import android.content.Context

/**
 * Registra este celular como aparato en la capa de avisos propia.
 * No muere si la clase no se compiló: si falta, se anota en la bitácora y listo.
 */
object Aparato {
    /**
     * Reflection lets this compile without the push module. A missing class, no INSTANCE field, a
     * different signature or an exception thrown inside sincronizar is only logged, never
     * rethrown.
     */
    fun sincronizar(contexto: Context, sesion: Sesion) {
        try {
            val clase = Class.forName("mx.jalsanix.viper.push.RegistroDispositivo")
            val instancia = clase.getField("INSTANCE").get(null)
            clase.getMethod(
                "sincronizar", Context::class.java, Sesion::class.java
            ).invoke(instancia, contexto, sesion)
        } catch (e: ClassNotFoundException) {
            // Debug level, because a build without that class is an expected case.
            Bitacora.d("Sin capa de avisos en esta compilación")
        } catch (e: Throwable) {
            Bitacora.e("No se pudo registrar el aparato para avisos", e)
        }
    }
}
