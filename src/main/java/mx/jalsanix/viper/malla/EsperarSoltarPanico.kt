/*
 * Launches the charge as a child of the caller's scope and waits for the press to end. Releasing
 * or cancelling cancels the charge mid-delay and zeroes the bar, so panico runs only after a hold
 * of about three seconds.
 */
package mx.jalsanix.viper.malla

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Mantener pulsado carga la barra de progreso; al llegar al 100 se dispara el pánico y se
 * vacía la palabra. Soltar cancela la carga y devuelve la barra a cero.
 */
internal suspend fun CoroutineScope.esperarSoltarPanico(
    scope: PressGestureScope,
    progreso: MutableState<Float>,
    texto: MutableState<String>,
) {
    val carga = launch { progresoPanico(progreso, texto) }
    scope.tryAwaitRelease()
    carga.cancel()
    progreso.value = 0f
}
