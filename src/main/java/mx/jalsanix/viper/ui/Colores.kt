package mx.jalsanix.viper.ui

import androidx.compose.ui.graphics.Color

/** La paleta de la app. */
object Colores {
    /**
     * Each value is 0xAARRGGBB; the leading FF keeps every color fully opaque.
     */
    val fondo = Color(0xFF0B0B10)
    val superficie = Color(0xFF15151D)

    val acento = Color(0xFFD6A23D)
    val texto = Color(0xFFF2F0EA)
    val textoSuave = Color(0xFF9C9AA6)

    /** Al aire: rojo. */
    val alAire = Color(0xFFE04747)

    /** Escuchando: azul. */
    val escuchando = Color(0xFF3F8CFF)

    /** Listo: verde. */
    val listo = Color(0xFF35B37E)
    val aviso = Color(0xFFE0A030)
}
