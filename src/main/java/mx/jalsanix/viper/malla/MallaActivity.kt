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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import mx.jalsanix.viper.core.Diag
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
                    onToggle = { on -> if (on) encender() else Malla.apagar("mano") },
                    onPedirPermisos = { pedir.launch(PermisosMalla.faltantes(this).toTypedArray()) },
                    onEncenderBluetooth = {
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
                            } catch (e1: Throwable) {
                            }
                        }
                    },
                    onAbrirUbicacion = {
                        try {
                            // If no activity handles this intent, the exception is swallowed and
                            // nothing opens.
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        } catch (e: Throwable) {
                        }
                    },
                    onVolver = { finish() },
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
