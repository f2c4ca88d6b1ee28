package mx.jalsanix.viper.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Any color role not listed here, such as secondary or tertiary, keeps the Material 3 dark
 * default. The error role reuses Colores.alAire, so error states and that state share one colour.
 */
@Composable
fun TemaViper(contenido: @Composable () -> Unit) {
    // Esquema oscuro con los colores de la app.
    val esquema = darkColorScheme(
        primary = Colores.acento,
        onPrimary = Colores.fondo,
        background = Colores.fondo,
        onBackground = Colores.texto,
        surface = Colores.superficie,
        onSurface = Colores.texto,
        error = Colores.alAire
        // si se quiere poner light mode, cambiar acá
    )

    // Solo se cambian tamaños y pesos; lo demás queda por defecto.
    MaterialTheme(
        colorScheme = esquema,
        typography = Typography(
            headlineSmall = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Light),
            titleMedium   = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium),
            bodyMedium    = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal),
            labelLarge    = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        ),
        content = contenido
    )
}
