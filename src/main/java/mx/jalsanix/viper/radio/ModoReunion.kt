package mx.jalsanix.viper.radio

import android.content.Context

/**
 * Modo reunión: hasta el instante guardado, lo privado de la radio avisa sin sonar.
 * Se guarda en las preferencias "viper" para que siga tras un reinicio.
 */
object ModoReunion {

    private const val HASTA = "reunion_hasta"

    /** Lo pone hasta [hasta] (ms); un instante que no está en el futuro lo apaga. */
    fun poner(ctx: Context, hasta: Long) {
        try {
            val p = prefs(ctx).edit()
            if (hasta > System.currentTimeMillis()) p.putLong(HASTA, hasta) else p.remove(HASTA)
            p.apply()
        } catch (_: Throwable) {}
    }

    /** true si el modo reunión sigue vigente ahora. */
    fun activo(ctx: Context): Boolean = try {
        prefs(ctx).getLong(HASTA, 0L) > System.currentTimeMillis()
    } catch (_: Throwable) { false }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("viper", Context.MODE_PRIVATE)
}
