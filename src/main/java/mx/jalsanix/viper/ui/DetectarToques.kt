package mx.jalsanix.viper.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import mx.jalsanix.viper.core.VozRadio

/** Un toque corto cuelga el aire. */
internal suspend fun PointerInputScope.detectarToques(voz: VozRadio) =
    detectTapGestures(onTap = { voz.colgar() })
