/*
 * Shows the mesh state with an on/off switch and starts MallaService only once Play Services,
 * permissions and radios are all ready. revisar() reads PermisosMalla into four Compose state
 * fields, and onCreate, onResume, the permission callback and encender() each call it first so the
 * screen and every decision use current values. Pantalla receives those fields, the separately
 * collected Malla.ui state and callbacks that launch requests or settings screens.
 */
package mx.jalsanix.viper.malla

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Diag
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.malla.nucleo.Cuerpos
import mx.jalsanix.viper.ui.Colores
import mx.jalsanix.viper.ui.TemaViper

/**
 * La vista de la malla: muestra su estado y un interruptor para encenderla o apagarla. Pide los permisos que
 * falten y lleva a los ajustes de Bluetooth y de ubicación cuando hace falta prenderlos.
 */
class MallaActivity : ComponentActivity() {

    // el estado que la pantalla pinta; lo actualiza revisar(). El estado de la malla en sí se recoge aparte
    // con collectAsStateWithLifecycle.
    var faltanPermisos by mutableStateOf<List<String>>(emptyList()); private set
    /**
     * True when PermisosMalla.hayPlayServices fails; encender() checks it before anything else.
     */
    var sinPlay by mutableStateOf(false); private set
    var btApagado by mutableStateOf(false); private set
    var ubicApagada by mutableStateOf(false); private set

    // al volver con la respuesta se anota en la bitácora, se revisa de nuevo y, si ya está todo listo,
    // se arranca el servicio.
    val pedir: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        Diag.evento("malla: permisos → ${r.entries.joinToString { "${it.key.substringAfterLast('.')}=${it.value}" }}")
        revisar()
        // Re-checking before starting means a partial grant or a denial leaves the service off
        // while the screen shows what is still missing.
        if (PermisosMalla.listo(this)) MallaService.arrancar(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        revisar()
        setContent {
            TemaViper {
                // Collection pauses while the activity is below STARTED, so the UI picks up mesh
                // changes only while visible.
                val ui by Malla.ui.collectAsStateWithLifecycle()
                Pantalla(
                    ui, faltanPermisos, sinPlay, btApagado, ubicApagada,
                    alCambiar = { on -> if (on) encender() else Malla.apagar("mano") },
                    alPedirPermisos = { pedir.launch(PermisosMalla.faltantes(this).toTypedArray()) },
                    alBluetooth = {
                        // si no se puede pedir que se encienda, se abren los ajustes de Bluetooth
                        try {
                            // This opens the system prompt to turn Bluetooth on; if starting it
                            // throws, the settings screen is tried instead.
                            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                        } catch (e: Throwable) {
                            try {
                                // A second failure is swallowed, so the button simply does
                                // nothing.
                                startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                            } catch (_: Throwable) {
                            }
                        }
                    },
                    alUbicacion = {
                        try {
                            // If no activity handles this intent, the exception is swallowed and
                            // nothing opens.
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        } catch (e: Throwable) {
                        }
                    },
                    alCerrar = { finish() },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        revisar() // al volver de ajustes/permisos el estado ya cambió y la vista debe enterarse
    }

    private fun revisar() {
        sinPlay = !PermisosMalla.hayPlayServices(this)
        faltanPermisos = PermisosMalla.faltantes(this)
        btApagado = !PermisosMalla.bluetoothEncendido(this)
        // la ubicación apagada solo cuenta si hace falta
        ubicApagada = PermisosMalla.ubicacionHaceFalta() && !PermisosMalla.ubicacionEncendida(this)
    }

    /**
     * With Play Services present and one permission missing, it launches the request and returns,
     * and the callback starts the service later. With everything granted but Bluetooth off, it
     * returns silently and btApagado lets the screen offer the enable button.
     */
    fun encender() {
        revisar()
        if (sinPlay) return // sin Play Services no se puede encender
        // el orden: primero los permisos (sin ellos ni se intenta), luego los radios, y al último prender
        if (faltanPermisos.isNotEmpty()) { pedir.launch(faltanPermisos.toTypedArray()); return }
        if (btApagado || ubicApagada) return // falta prender algún radio
        MallaService.arrancar(this)
    }
}

/*
 * Draws the mesh screen from a `Malla.Ui` snapshot and sends each user action either to the
 * `Malla` singleton or to the callbacks the caller supplies. Data flows one way: the caller passes
 * the state in, and only new `ui` values from the caller change what is shown. Local remembered
 * state holds the message draft and the settings toggle. The draft `texto` is shared by the alert,
 * panic and text-message actions. The settings card edits local copies of stored values and
 * commits them only through `Malla.ajustar`. Small helpers provide the card container, the fix-it
 * rows and the mapping from reason and event codes to strings.
 */

/**
 * Shared formatter for the event log timestamps, in 24-hour `hours:minutes` form in the default
 * time zone. `Locale.US` keeps the digits the same whatever the device language.
 */
private val hora = SimpleDateFormat("HH:mm", Locale.US)

/**
 * Pantalla de la malla: estado, cercanos, radio, alerta, pánico, texto, bitácora y ajustes.
 */
@Composable
private fun Pantalla(
    ui: Malla.Ui,
    faltanPermisos: List<String>,
    sinPlay: Boolean,
    btApagado: Boolean,
    ubicApagada: Boolean,
    alCambiar: (Boolean) -> Unit,
    alPedirPermisos: () -> Unit,
    alBluetooth: () -> Unit,
    alUbicacion: () -> Unit,
    alCerrar: () -> Unit,
) {
    // Used only to hand a `Context` to `Malla.ajustar` when the settings are saved.
    val ctx = LocalContext.current
    // Message draft shared by three actions. The alert button sends it trimmed and clears it, the
    // text button does the same, and a completed panic press sends it untrimmed and leaves it in
    // place.
    var texto by remember { mutableStateOf("") }
    // Whether the settings card is open. Closing it drops any unsaved edits, because the edit
    // state is remembered inside that branch.
    var verAjustes by remember { mutableStateOf(false) }

    // Padding comes after `verticalScroll`, so it applies inside the scrolling content rather than
    // around the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .background(Colores.fondo)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // Encabezado y switch de encendido.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.ml_titulo), color = Colores.texto, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.ml_subtitulo), color = Colores.textoSuave, fontSize = 13.sp)
            }
            // The switch only reports the requested value through `alCambiar`. It shows
            // `ui.encendida`, so it flips only when the caller delivers new state. It is disabled
            // when `sinPlay` is true.
            Switch(checked = ui.encendida, onCheckedChange = alCambiar, enabled = !sinPlay)
        }

        Spacer(Modifier.height(10.dp))

        // Estado de la malla.
        Tarjeta {
            // The first matching branch wins. `sinPlay` overrides everything, a stopped mesh shows
            // its reason when `motivoApagado` is set, and internet returning overrides the phase.
            // Any `fase` other than "conectada" or "buscando" counts as starting up. Example: on,
            // no internet return, `fase` "conectada" and `directos` 3 gives `ml_conectada`
            // formatted with 3.
            val estado = when {
                sinPlay -> stringResource(R.string.ml_sin_play)
                !ui.encendida -> ui.motivoApagado?.let { stringResource(R.string.ml_apagada_por, motivo(it)) }
                    ?: stringResource(R.string.ml_apagada)
                ui.internetVuelve -> stringResource(R.string.ml_internet_vuelve)
                ui.fase == "conectada" -> stringResource(R.string.ml_conectada, ui.directos)
                ui.fase == "buscando" -> stringResource(R.string.ml_buscando)
                else -> stringResource(R.string.ml_arrancando)
            }
            Text(
                estado,
                color = if (ui.encendida) Colores.listo else Colores.textoSuave,
                fontWeight = FontWeight.SemiBold,
            )
            // The keep button appears only while `internetVuelve` is set and calls
            // `Malla.mantener` directly.
            if (ui.internetVuelve) {
                Spacer(Modifier.height(6.dp))
                OutlinedButton(onClick = { Malla.mantener() }) { Text(stringResource(R.string.ml_mantener)) }
            }
            // Lo que le falta a la malla para arrancar, con un botón para resolverlo.
            if (!sinPlay && faltanPermisos.isNotEmpty()) {
                // All three fix-it rows are hidden when `sinPlay` is true. When it is false, each
                // row appears independently, so several can show at once.
                Falta(stringResource(R.string.ml_faltan_permisos), stringResource(R.string.ml_dar_permisos), alPedirPermisos)
            }
            if (!sinPlay && btApagado) {
                Falta(stringResource(R.string.ml_bt_apagado), stringResource(R.string.ml_encender_bt), alBluetooth)
            }
            if (!sinPlay && ubicApagada) {
                Falta(stringResource(R.string.ml_ubic_apagada), stringResource(R.string.ml_encender_ubic), alUbicacion)
            }
            // The explanation appears only when the mesh is off but could be turned on.
            if (!ui.encendida && !sinPlay) {
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.ml_explicacion), color = Colores.textoSuave, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(10.dp))

        // Quién está cerca. Los saltos dicen si llega de un vecino directo o a través de otros.
        Tarjeta {
            Text(stringResource(R.string.ml_cerca_titulo), color = Colores.texto, fontWeight = FontWeight.SemiBold)
            // The empty-list message tells "nobody nearby while on" apart from "off".
            if (ui.cercanos.isEmpty()) {
                Text(
                    stringResource(if (ui.encendida) R.string.ml_cerca_nadie else R.string.ml_cerca_apagada),
                    color = Colores.textoSuave,
                    fontSize = 13.sp,
                )
            }
            // Read once per composition, so the "seconds ago" figures refresh only when the screen
            // recomposes, not on a timer.
            val ahora = System.currentTimeMillis()
            ui.cercanos.forEach { c ->
                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A green dot means a direct neighbour and the listening colour means a
                    // relayed one.
                    Box(
                        Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(if (c.directo) Colores.listo else Colores.escuchando),
                    )
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(c.nombre, color = Colores.texto)
                        // A peer is shown as direct when flagged `directo` or when `saltos` is 0.
                        // Otherwise the label shows `saltos + 1`; for example, `saltos` 2 is shown
                        // as 3 hops.
                        val via = if (c.directo || c.saltos == 0) stringResource(R.string.ml_directo)
                        else stringResource(R.string.ml_a_saltos, c.saltos + 1)
                        // Integer division truncates: `ahora` 10_500 and `ultimo` 3_000 give 7 s.
                        // A timestamp in the future is clamped to 0 instead of going negative.
                        val seg = ((ahora - c.ultimo) / 1000).coerceAtLeast(0)
                        // Battery is appended only for values 0 to 100, so an out-of-range value
                        // such as -1 hides it.
                        val bat = if (c.bateria in 0..100) " · ${c.bateria}%" else ""
                        Text("$via · ${stringResource(R.string.ml_hace_s, seg)}$bat", color = Colores.textoSuave, fontSize = 12.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // Botón de radio; su color dice quién tiene el aire.
        val colorRadio = when {
            // Priority for the button colour: this device transmitting, then another speaker, then
            // ready with at least one direct neighbour, otherwise grey.
            ui.hablo -> Colores.alAire
            ui.habla != null -> Colores.escuchando
            ui.encendida && ui.directos > 0 -> Colores.listo
            else -> Colores.textoSuave
        }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                when {
                    // Follows the same priority as the colour, with an extra case for "on but no
                    // direct neighbours".
                    ui.hablo -> stringResource(R.string.ml_hablas)
                    ui.habla != null -> stringResource(R.string.ml_habla, ui.habla ?: "")
                    ui.encendida && ui.directos > 0 -> stringResource(R.string.ml_manten_para_hablar)
                    ui.encendida -> stringResource(R.string.ml_nadie_cerca)
                    else -> stringResource(R.string.ml_apagada)
                },
                color = Colores.textoSuave,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Mientras se mantiene presionado se habla; al soltar se corta.
            Box(
                Modifier
                    .size(112.dp)
                    .clip(CircleShape)
                    .background(colorRadio)
                    .pointerInput(ui.encendida, ui.directos > 0) {
                        // The detector restarts whenever `encendida` or the has-neighbours flag
                        // changes. While the mesh is off this block returns immediately, so
                        // touches on the button do nothing.
                        if (!ui.encendida) return@pointerInput
                        // On press, `Malla.tomar` is called and its result is kept.
                        // `tryAwaitRelease` returns true on a normal release and false when the
                        // gesture is cancelled. `Malla.soltar` runs once for each of the two
                        // conditions that holds: `tomar` returned true, and the gesture was
                        // cancelled. A false `tomar` followed by a normal release calls `soltar`
                        // nothing.
                        detectTapGestures(
                            onPress = {
                                val viva = Malla.tomar()
                                val solto = tryAwaitRelease()
                                if (viva) Malla.soltar()
                                if (!solto) Malla.soltar()
                            },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // White icon on the state colour, with a spoken description for accessibility.
                Icon(
                    painterResource(R.drawable.ic_radio),
                    contentDescription = stringResource(R.string.vz_hablar),
                    Modifier.size(48.dp),
                    tint = Color.White,
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Sends the trimmed draft, which may be empty, then clears it. Enabled only while the
            // mesh is on.
            Button(
                onClick = { Malla.alerta(texto.trim()); texto = "" },
                enabled = ui.encendida,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Colores.aviso, contentColor = Color.Black),
            ) { Text(stringResource(R.string.ml_alerta)) }

            // Pánico: hay que mantenerlo presionado; el color se aviva conforme avanza.
            if (!ui.panicoActivo) {
                // Fill level of the hold from 0 to 1. It is remembered inside this branch, so it
                // resets to 0 whenever panic ends and the branch is composed again. The background
                // alpha is `0.55 + 0.45 * avance`, so it goes 0.55 at rest, about 0.78 at half and
                // 1.0 when full.
                var avance by remember { mutableStateOf(0f) }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            if (ui.encendida) Colores.alAire.copy(alpha = 0.55f + 0.45f * avance)
                            else Colores.textoSuave
                        )
                        .pointerInput(ui.encendida) {
                            // As with the radio button, the detector does nothing while the mesh
                            // is off and restarts when `encendida` changes.
                            if (!ui.encendida) return@pointerInput
                            detectTapGestures(onPress = {
                                // Avanza mientras siga presionado; soltar antes de llenarse lo cancela.
                                val lleno = coroutineScope {
                                    // Adds 0.02 every 40 ms, so about 50 steps, roughly 2 seconds,
                                    // fill the bar. `coerceAtMost` caps float drift at exactly 1
                                    // so the loop ends.
                                    val carga = launch {
                                        while (avance < 1f) {
                                            delay(40)
                                            avance = (avance + 0.02f).coerceAtMost(1f)
                                        }
                                    }
                                    // Waits for release or cancel, then stops the filling.
                                    // `coroutineScope` returns only after the cancelled child
                                    // finishes. Panic fires on release, not when the bar first
                                    // fills, and only if the bar reached 1 by then.
                                    tryAwaitRelease()
                                    carga.cancel()
                                    avance >= 1f
                                }
                                avance = 0f
                                if (lleno) Malla.panico(texto)
                            })
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(R.string.ml_panico_manten), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                // Pánico activo: botón para terminarlo.
                Button(
                    onClick = Malla::finPanico,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Colores.alAire),
                ) { Text(stringResource(R.string.ml_panico_fin)) }
            }
        }

        Spacer(Modifier.height(10.dp))

        // Mensaje de texto a la malla.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Input longer than 300 characters is rejected whole, not truncated, so a paste that
            // would exceed the limit leaves the field unchanged.
            OutlinedTextField(
                value = texto,
                onValueChange = { if (it.length <= Cuerpos.TEXTO_MAX) texto = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                enabled = ui.encendida,
                placeholder = { Text(stringResource(R.string.ml_texto_pista)) },
            )
            Spacer(Modifier.width(8.dp))
            // Enabled only for a non-blank draft, so the trimmed text sent is never empty.
            Button(
                onClick = { Malla.texto(texto.trim()); texto = "" },
                enabled = ui.encendida && texto.isNotBlank(),
            ) { Text(stringResource(R.string.ml_enviar)) }
        }

        Spacer(Modifier.height(14.dp))

        // Bitácora de eventos, lo más reciente primero.
        Tarjeta {
            Text(stringResource(R.string.ml_bitacora), color = Colores.texto, fontWeight = FontWeight.SemiBold)
            if (ui.eventos.isEmpty()) {
                Text(stringResource(R.string.ml_bitacora_vacia), color = Colores.textoSuave, fontSize = 13.sp)
            }
            // Takes the last 40 entries in reverse order without copying the list, which assumes
            // `eventos` is kept oldest first. With 100 events, indices 99 down to 60 are shown.
            ui.eventos.asReversed().take(40).forEach { e ->
                val color = when (e.tipo) {
                    "alerta" -> Colores.aviso
                    "panico" -> Colores.alAire
                    "voz" -> Colores.escuchando
                    "error" -> Colores.alAire
                    else -> Colores.textoSuave
                }
                Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                    // `e.hora` is read as epoch milliseconds and shown in local time.
                    Text(hora.format(Date(e.hora)), color = Colores.textoSuave, fontSize = 12.sp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        buildString {
                            append(etiqueta(e.tipo))
                            if (e.de.isNotBlank()) append(" · ").append(e.de)
                            if (e.texto.isNotBlank()) append(": ").append(e.texto)
                        },
                        color = color,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // Toggles the settings card. The button label switches between open and close.
        TextButton(onClick = { verAjustes = !verAjustes }) {
            Text(stringResource(if (verAjustes) R.string.ml_ajustes_cerrar else R.string.ml_ajustes), color = Colores.acento)
        }
        if (verAjustes) {
            // The fields are seeded from `Registro.almacen` each time the card enters composition.
            // Reopening the card reloads the stored values instead of keeping earlier unsaved
            // edits.
            val al = Registro.almacen
            var nombre by remember { mutableStateOf(al.mallaNombre) }
            var saltos by remember { mutableStateOf(al.mallaSaltos) }
            var pin by remember { mutableStateOf(al.mallaPin) }
            Tarjeta {
                OutlinedTextField(
                    value = nombre,
                    onValueChange = { if (it.length <= Cuerpos.NOMBRE_MAX) nombre = it },
                    label = { Text(stringResource(R.string.ml_aj_nombre)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.ml_aj_saltos, saltos), Modifier.weight(1f), color = Colores.texto)
                    // The buttons keep changes within 1 to 5. A stored value outside that range is
                    // shown as is and can only move toward the range; for example, 7 can go down
                    // but not up.
                    OutlinedButton(onClick = { if (saltos > 1) saltos-- }) { Text("−") }
                    Spacer(Modifier.width(6.dp))
                    OutlinedButton(onClick = { if (saltos < 5) saltos++ }) { Text("+") }
                }
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = pin,
                    onValueChange = { if (it.length <= 12) pin = it },
                    label = { Text(stringResource(R.string.ml_aj_pin)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(stringResource(R.string.ml_aj_pin_nota), color = Colores.textoSuave, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // Sends the edited name, hops and PIN together to `Malla.ajustar`, then closes the
                // card. Nothing is saved until this button is pressed.
                Button(onClick = {
                    Malla.ajustar(ctx, nombre, saltos, pin)
                    verAjustes = false
                }) { Text(stringResource(R.string.ml_aj_guardar)) }
                // The restart note is shown only while the mesh is running.
                if (ui.encendida) {
                    Text(stringResource(R.string.ml_aj_reinicia), color = Colores.textoSuave, fontSize = 12.sp)
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        // Closing is left entirely to the caller's `alCerrar`.
        TextButton(onClick = alCerrar) { Text(stringResource(R.string.ml_volver)) }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Card container used for each section: full width, rounded, with the surface colour. It sets the
 * default content colour to the text colour and stacks its content with inner padding.
 */
@Composable
private fun Tarjeta(contenido: @Composable () -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Colores.superficie,
        contentColor = Colores.texto,
    ) { Column(Modifier.padding(14.dp), content = { contenido() }) }
}

/**
 * Warning line followed by a button that runs `al`. Its spacers are meant for stacking under other
 * content inside a card.
 */
@Composable
private fun Falta(texto: String, boton: String, al: () -> Unit) {
    Spacer(Modifier.height(6.dp))
    Text(texto, color = Colores.aviso, fontSize = 13.sp)
    Spacer(Modifier.height(4.dp))
    OutlinedButton(onClick = al) { Text(boton) }
}

/**
 * Maps a shutdown reason code to its localized text. An unknown code is shown as the raw string.
 */
@Composable
private fun motivo(m: String) = when (m) {
    "tiempo" -> stringResource(R.string.ml_motivo_tiempo)
    "bateria" -> stringResource(R.string.ml_motivo_bateria)
    "mano" -> stringResource(R.string.ml_motivo_mano)
    "internet" -> stringResource(R.string.ml_motivo_internet)
    else -> m
}

/**
 * Maps an event type to its log label. Any unknown type is shown as the raw string, so new types
 * still appear in the log.
 */
@Composable
private fun etiqueta(tipo: String) = when (tipo) {
    "alerta" -> stringResource(R.string.ml_et_alerta)
    "panico" -> stringResource(R.string.ml_et_panico)
    "vecino" -> stringResource(R.string.ml_et_vecino)
    "voz" -> stringResource(R.string.ml_et_voz)
    "error" -> stringResource(R.string.ml_et_error)
    "texto" -> stringResource(R.string.ml_et_texto)
    "fin_panico" -> stringResource(R.string.ml_et_fin_panico)
    "sistema" -> stringResource(R.string.ml_et_sistema)
    else -> tipo
}
