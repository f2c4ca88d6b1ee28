/*
 * Shows a Compose welcome screen that goes through the permissions the device still lacks, one per
 * step, with an icon, a title, what the permission is for and what happens if it is denied. The
 * list of steps is fixed once, the first time the screen is composed. An index moves through it,
 * and a refresh counter makes the screen check the current permission again after a request or
 * whenever the app resumes. The main button either asks through alPedir and moves on in its
 * callback, or just moves on if the permission is already granted. The secondary button always
 * moves on. Private when-mappings turn each Permiso into its string and drawable resources.
 */
package mx.jalsanix.viper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import mx.jalsanix.viper.R

/**
 * Pantalla de bienvenida que pide los permisos paso por paso, explicando para
 * qué sirve cada uno y qué pasa si se niega.
 *
 * Recorre la lista de permisos que aún le faltan al equipo. Si ya los tiene todos,
 * se salta sola avisando [alTerminar]. Al volver a la app se re-lee si el permiso
 * del paso actual ya está concedido.
 *
 * @param alPedir pide un permiso y avisa cuando termina.
 * @param alTerminar se invoca al cerrar el saludo (todo dado o recorrido).
 */
@Composable
fun OnboardingPantalla(
    alPedir: (Permiso, (Boolean) -> Unit) -> Unit,
    alTerminar: () -> Unit,
) {
    // Every Permisos.concedido check on this screen uses this context.
    val contexto = LocalContext.current

    // Solo los que aún no tienen, fijados al entrar (la foto de partida).
    val pasos = remember {
        // The order here sets the order of the steps, and the filter drops anything already
        // granted. For example, if AVISOS and BATERIA are granted, pasos is [MICROFONO,
        // PANTALLA_COMPLETA, SUPERPONER] with lastIndex 2. Because remember has no keys, a
        // permission granted later does not shrink the list, so indice stays valid.
        listOf(Permiso.AVISOS, Permiso.MICROFONO, Permiso.BATERIA,
            Permiso.PANTALLA_COMPLETA, Permiso.SUPERPONER)
            .filter { !Permisos.concedido(contexto, it) }
    }

    // Nada que pedir: se cierra solo en cuanto se compone.
    if (pasos.isEmpty()) {
        // alTerminar runs in an effect keyed on Unit, so it fires once instead of running as a
        // side effect on every recomposition. The return means no UI is drawn at all.
        LaunchedEffect(Unit) { alTerminar() }
        return
    }

    // indice stays within 0..pasos.lastIndex because avanzar only increments it while it is below
    // lastIndex.
    var indice by remember { mutableIntStateOf(0) }
    // Sube cuando volvemos a la app (ON_RESUME) para re-leer lo concedido.
    var refresco by remember { mutableIntStateOf(0) }
    val duenoDelCiclo = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so the observer moves with the owner if it
    // changes. onDispose removes it so that it is not left attached after the screen leaves
    // composition.
    DisposableEffect(duenoDelCiclo) {
        val observador = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) refresco++
        }
        duenoDelCiclo.lifecycle.addObserver(observador)
        onDispose { duenoDelCiclo.lifecycle.removeObserver(observador) }
    }

    val permiso = pasos[indice]
    // Keying on refresco throws away the cached answer each time the counter goes up, so concedido
    // is called again. Without it, a permission granted in system settings would not show up when
    // the user comes back.
    val yaEsta = remember(permiso, refresco) { Permisos.concedido(contexto, permiso) }
    // Keying on permiso gives every step a fresh false flag, so a pending state cannot carry over
    // into the next step.
    val pidiendo = remember(permiso) { mutableStateOf(false) }

    // Avanza al siguiente paso o, si era el último, cierra el saludo.
    val avanzar: () -> Unit = remember(pasos, alTerminar) {
        {
            // The lambda reads the state behind indice, so it sees the current step rather than
            // the value from when it was remembered. With three steps, a call at indice 2 calls
            // alTerminar instead of incrementing.
            if (indice < pasos.lastIndex) indice++ else alTerminar()
        }
    }

    Box(Modifier.fillMaxSize().background(Colores.fondo).padding(28.dp)) {

        // Zona central: “qué pedimos · para qué · si se niega” + icono.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The circle uses Colores.listo once the current permission is granted and
            // Colores.acento while it is still missing.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(if (yaEsta) Colores.listo else Colores.acento),
                contentAlignment = Alignment.Center,
            ) {
                // The description is null because the title text below already names the
                // permission.
                Icon(
                    painterResource(iconoDe(permiso)),
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = Color.White,
                )
            }
            Spacer(Modifier.height(28.dp))
            Text(
                text = stringResource(tituloDe(permiso)),
                style = MaterialTheme.typography.headlineSmall,
                color = Colores.texto,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(explicacionDe(permiso)),
                style = MaterialTheme.typography.bodyMedium,
                color = Colores.textoSuave,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            Spacer(Modifier.height(16.dp))
            // This box states what happens if the user denies the permission.
            Surface(
                color = Colores.superficie,
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(
                    text = stringResource(queSiNo(permiso)),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Colores.textoSuave,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(14.dp),
                )
            }
        }

        // Zona baja: indicador de pasos + acción principal + salto.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Draws one dot per step and highlights the one at indice.
            Puntos(cuantos = pasos.size, actual = indice)
            Spacer(Modifier.height(16.dp))

            // The Boolean passed to the callback is never read, so the flow advances whether the
            // permission was granted or denied.
            val accion: () -> Unit = remember(yaEsta, avanzar, alPedir, permiso, pidiendo) {
                {
                    if (yaEsta) {
                        avanzar()
                    } else {
                        // The flag disables the button while the request is pending, so a second
                        // tap cannot start another request on top of it.
                        pidiendo.value = true
                        alPedir(permiso) {
                            pidiendo.value = false
                            refresco++   // fuerza la re-lectura del estado
                            avanzar()
                        }
                    }
                }
            }
            // The button is enabled only while no request from this step is pending.
            Button(
                onClick = accion,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Colores.acento,
                    contentColor = Colores.fondo,
                ),
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !pidiendo.value,
            ) {
                // The label reads ob_siguiente when the permission is already granted and
                // ob_permitir when it still has to be requested.
                Text(
                    text = stringResource(
                        if (yaEsta) R.string.ob_siguiente else R.string.ob_permitir
                    ),
                    style = MaterialTheme.typography.labelLarge,
                )
            }

            // This skip path never requests anything. On the last step its label changes to
            // ob_listo, and tapping it calls alTerminar.
            TextButton(onClick = avanzar) {
                Text(
                    text = stringResource(
                        if (indice == pasos.lastIndex) R.string.ob_listo else R.string.ob_ahora_no
                    ),
                    color = Colores.textoSuave,
                )
            }
        }
    }
}

/** Puntitos de progreso del recorrido. */
@Composable
private fun Puntos(cuantos: Int, actual: Int) {
    // The dot at index actual is larger, 9dp against 7dp, and drawn in the accent color. The
    // others are smaller and faded to 40 percent alpha.
    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        for (i in 0 until cuantos) {
            Box(
                modifier = Modifier.padding(horizontal = 4.dp)
                    .size(if (i == actual) 9.dp else 7.dp)
                    .clip(CircleShape)
                    .background(if (i == actual) Colores.acento else Colores.textoSuave.copy(alpha = 0.4f)),
            )
            Spacer(Modifier.width(0.dp))
        }
    }
}

/**
 * There is no else branch, so this when expression is exhaustive: a new Permiso value must be
 * mapped here, and in the three functions below, before the code compiles.
 */
private fun tituloDe(p: Permiso): Int = when (p) {
    Permiso.AVISOS -> R.string.ob_avisos_titulo
    Permiso.MICROFONO -> R.string.ob_micro_titulo
    Permiso.BATERIA -> R.string.ob_bateria_titulo
    Permiso.PANTALLA_COMPLETA -> R.string.ob_pantalla_titulo
    Permiso.SUPERPONER -> R.string.ob_encima_titulo
}

/**
 * Gives the string resource that explains what each permission is used for.
 */
private fun explicacionDe(p: Permiso): Int = when (p) {
    Permiso.AVISOS -> R.string.ob_avisos_texto
    Permiso.MICROFONO -> R.string.ob_micro_texto
    Permiso.BATERIA -> R.string.ob_bateria_texto
    Permiso.PANTALLA_COMPLETA -> R.string.ob_pantalla_texto
    Permiso.SUPERPONER -> R.string.ob_encima_texto
}

/**
 * Gives the string resource that describes what happens when each permission is denied.
 */
private fun queSiNo(p: Permiso): Int = when (p) {
    Permiso.AVISOS -> R.string.ob_avisos_si_no
    Permiso.MICROFONO -> R.string.ob_micro_si_no
    Permiso.BATERIA -> R.string.ob_bateria_si_no
    Permiso.PANTALLA_COMPLETA -> R.string.ob_pantalla_si_no
    Permiso.SUPERPONER -> R.string.ob_encima_si_no
}

/**
 * Gives the drawable for each step's icon.
 */
private fun iconoDe(p: Permiso): Int = when (p) {
    Permiso.AVISOS -> R.drawable.ic_campana
    Permiso.MICROFONO -> R.drawable.ic_micro
    Permiso.BATERIA -> R.drawable.ic_bateria
    // PANTALLA_COMPLETA uses the same ic_campana drawable as AVISOS.
    Permiso.PANTALLA_COMPLETA -> R.drawable.ic_campana
    Permiso.SUPERPONER -> R.drawable.ic_encima
}
