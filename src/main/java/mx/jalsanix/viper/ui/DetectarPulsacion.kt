package mx.jalsanix.viper.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import mx.jalsanix.viper.core.VozRadio

/** Al apretar: vibra, habla mientras se mantiene el dedo y suelta al levantarlo. */
internal suspend fun PressGestureScope.detectarPulsacion(
    haptica: HapticFeedback,
    voz: VozRadio,
) {
    // tryAwaitRelease returns both on release and on a cancelled press, so soltar runs after
    // apretar either way.
    haptica.performHapticFeedback(HapticFeedbackType.LongPress)
    voz.apretar()
    tryAwaitRelease()
    voz.soltar()
}
