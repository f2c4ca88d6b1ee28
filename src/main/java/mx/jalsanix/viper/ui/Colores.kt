package mx.jalsanix.viper.ui

import androidx.compose.ui.graphics.Color

/** La paleta de la app. */
object Colores {
    /**
     * Each value is 0xAARRGGBB; the leading FF keeps every color fully opaque.
     */
    val Fondo = Color(0xFF0B0B10)
    val Superficie = Color(0xFF15151D)

    val Acento = Color(0xFFD6A23D)
    val Texto = Color(0xFFF2F0EA)
    val TextoSuave = Color(0xFF9C9AA6)

    /** Al aire: rojo. */
    val AlAire = Color(0xFFE04747)

    /** Escuchando: azul. */
    val Escuchando = Color(0xFF3F8CFF)

    /** Listo: verde. */
    val Listo = Color(0xFF35B37E)
    val Aviso = Color(0xFFE0A030)
}
