/*
 * Fills progreso in 30 steps of 100 ms, about three seconds, then hands the trimmed text to
 * Malla.panico and clears it.
 */
package mx.jalsanix.viper.malla

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun progresoPanico(progreso: MutableState<Float>, texto: MutableState<String>) {
    repeat(30) { paso ->
        delay(100)
        progreso.value = (paso + 1) / 30f   // barra de la tarjeta roja
    }
    Malla.panico(texto.value.trim())
    texto.value = ""
}
