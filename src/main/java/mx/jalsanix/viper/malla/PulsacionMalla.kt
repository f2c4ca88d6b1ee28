/*
 * Calls Malla.tomar on press, then Malla.soltar once released or cancelled.
 */
package mx.jalsanix.viper.malla

import androidx.compose.foundation.gestures.PressGestureScope

internal suspend fun PressGestureScope.pulsacionMalla() {
    Malla.tomar()
    tryAwaitRelease()
    Malla.soltar()
}
