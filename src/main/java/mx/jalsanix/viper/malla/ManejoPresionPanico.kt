/*
 * Supplies the CoroutineScope the charge is launched in; coroutineScope returns only once that
 * launched charge has finished or been cancelled.
 */
package mx.jalsanix.viper.malla

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope

internal suspend fun PressGestureScope.manejoPresionPanico(
    progreso: MutableState<Float>,
    texto: MutableState<String>,
) {
    coroutineScope {
        esperarSoltarPanico(this@manejoPresionPanico, progreso, texto)
    }
}
