/*
 * Draws the native layer over the page as one full-size Box. It holds a start screen, chosen by
 * season, while the page is not ready, and a bottom-aligned column of cards whose visibility comes
 * straight from the parameters. Each card is a Tarjeta whose buttons are wired to the caller's
 * callbacks. PanelVoz comes last, so it sits lowest, and reads its state from the VozRadio flow.
 * Apart from that collected voice state, each recomposition rebuilds the layer from the arguments
 * alone.
 */
package mx.jalsanix.viper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.EstadoVoz
import mx.jalsanix.viper.core.VozRadio

/**
 * Lo que se pinta encima del WebView: el arranque mientras la página no está lista y, abajo,
 * las tarjetas (sin red, el fallo de la vez pasada, avisos, batería) y el panel de voz.
 * Sin nada que mostrar no dibuja nada y los toques llegan a la página.
 */
@Composable
fun CapaNativa(
    voz: VozRadio,
    sinRed: Boolean,
    cargando: Boolean,
    pantallaLista: Boolean,
    alReintentar: () -> Unit,
    fallo: String?,
    alCerrarFallo: () -> Unit,
    pideBateria: Boolean,
    pideAvisos: Boolean,
    alAvisos: () -> Unit,
    alActivarBateria: () -> Unit,
    alDespues: () -> Unit,
    alInicioAutomatico: (() -> Unit)?,
    alAbrirMalla: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // This is drawn first, so the bottom column is painted on top of the start screen. The
        // Christmas variant also receives cargando.
        if (!pantallaLista) {
            if (Temporada.navidad()) ArranqueNavideno(cargando) else Arranque()
        }
        // Cards stack upward from the bottom edge in call order, 10 dp apart. With no network and
        // a pending failure, for example, the network card sits above the failure card.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (sinRed) Tarjeta(stringResource(R.string.err_sin_red), stringResource(R.string.err_sin_red_sub)) {
                Boton(R.string.reintentar, alReintentar)
                // Sin internet, la malla habla con los vecinos cercanos.
                TextButton(onClick = alAbrirMalla) {
                    Column {
                        Text(stringResource(R.string.ml_boton_sin_red), color = Colores.acento)
                        Text(stringResource(R.string.ml_boton_sin_red_sub), color = Colores.textoSuave, fontSize = 12.sp)
                    }
                }
            }
            fallo?.let {
                // The failure text is capped at four lines and ends in an ellipsis; the other
                // cards show all their text.
                Tarjeta(stringResource(R.string.fallo_titulo), it, lineas = 4) {
                    Boton(R.string.fallo_cerrar, alCerrarFallo)
                }
            }
            if (pideAvisos) Tarjeta(stringResource(R.string.not_titulo), stringResource(R.string.not_texto)) {
                Boton(R.string.not_btn, alAvisos)
            }
            if (pideBateria) Tarjeta(stringResource(R.string.bat_titulo), stringResource(R.string.bat_texto)) {
                // A Row keeps the two choices side by side, and the optional autostart button is
                // added below it in the card's column.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Boton(R.string.bat_permitir, alActivarBateria)
                    TextButton(onClick = alDespues) { Text(stringResource(R.string.bat_luego), color = Colores.textoSuave) }
                }
                // Solo en equipos cuyo fabricante tiene su propio inicio automático.
                alInicioAutomatico?.let {
                    TextButton(onClick = it) { Text(stringResource(R.string.bat_autostart), color = Colores.acento) }
                }
            }
            PanelVoz(voz)
        }
    }
}

/** El arranque de todo el año: el nombre y una ruedita. */
@Composable
private fun Arranque() {
    // Fills the whole screen with the background color, which hides the page until pantallaLista
    // turns true.
    Box(Modifier.fillMaxSize().background(Colores.fondo), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Viper", color = Colores.acento, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold)
            Text("por Estudio Aurora", color = Colores.textoSuave, fontSize = 14.sp)
            Spacer(Modifier.height(40.dp))
            CircularProgressIndicator(Modifier.size(34.dp), color = Colores.acento, strokeWidth = 2.dp)
        }
    }
}

/**
 * El panel de voz mientras hay un canal vivo (o un aviso que dar): estado, aviso, el botón de
 * mantener para hablar y el de colgar.
 */
@Composable
private fun PanelVoz(voz: VozRadio) {
    // collectAsState recomposes the panel whenever the flow emits.
    val v by voz.flujo.collectAsState()
    val aviso = Textos.avisoDe(v)
    val vivo = v.fase != EstadoVoz.APAGADO
    // The panel is hidden only when the channel is off and there is nothing to announce. An aviso
    // alone shows just its text, with no buttons.
    if (!vivo && aviso == null) return
    val haptica = LocalHapticFeedback.current
    Surface(color = Colores.superficie, shape = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            // Talking takes precedence over ajeno when both are true; otherwise the normal text
            // color is used.
            if (vivo) Text(
                Textos.estado(v),
                style = MaterialTheme.typography.titleMedium,
                color = when { v.hablando -> Colores.alAire; v.ajeno -> Colores.escuchando; else -> Colores.texto },
            )
            aviso?.let { Text(it, color = Colores.aviso, style = MaterialTheme.typography.bodyMedium) }
            if (vivo) Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the talk button all the width left beside the 56 dp hang-up
                // circle. clip comes before background, so the color follows the rounded shape.
                // pointerInput is keyed on voz, so the press detector restarts if a different
                // VozRadio is passed in.
                Box(
                    modifier = Modifier.weight(1f).height(56.dp).clip(RoundedCornerShape(28.dp))
                        .background(if (v.hablando) Colores.alAire else Colores.acento)
                        .pointerInput(voz) { detectTapGestures(onPress = { detectarPulsacion(haptica, voz) }) },
                    contentAlignment = Alignment.Center,
                ) {
                    // This icon has no content description; only the hang-up icon gets one.
                    Icon(painterResource(R.drawable.ic_micro), contentDescription = null, tint = Colores.fondo)
                }
                Spacer(Modifier.width(12.dp))
                // The hang-up circle routes its touches to detectarToques, which also restarts
                // when voz changes.
                Box(
                    modifier = Modifier.size(56.dp).clip(CircleShape).background(Colores.alAire)
                        .pointerInput(voz) { detectarToques(voz) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(painterResource(R.drawable.ic_colgar), contentDescription = stringResource(R.string.vz_colgar), tint = Color.White)
                }
            }
        }
    }
}

/**
 * The card frame shared by every notice: title, text, then the actions lambda. That lambda runs in
 * the Column's scope, so its children stack vertically. lineas defaults to Int.MAX_VALUE, which
 * means no line limit.
 */
@Composable
private fun Tarjeta(titulo: String, texto: String, lineas: Int = Int.MAX_VALUE, acciones: @Composable ColumnScope.() -> Unit) {
    Surface(color = Colores.superficie, shape = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(titulo, style = MaterialTheme.typography.titleMedium, color = Colores.texto)
            Spacer(Modifier.height(6.dp))
            Text(texto, style = MaterialTheme.typography.bodyMedium, color = Colores.textoSuave,
                maxLines = lineas, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(10.dp))
            acciones()
        }
    }
}

/**
 * A filled button in the accent color, with the background color for its label. texto is a string
 * resource id, not the text itself.
 */
@Composable
private fun Boton(texto: Int, alTocar: () -> Unit) {
    Button(
        onClick = alTocar,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Colores.acento, contentColor = Colores.fondo),
    ) { Text(stringResource(texto), style = MaterialTheme.typography.labelLarge) }
}
