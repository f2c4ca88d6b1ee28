package mx.jalsanix.viper.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Registro

/**
 * La bienvenida: pide los permisos de uno en uno, por diálogo del sistema o abriendo Ajustes.
 */
class OnboardingActivity : ComponentActivity() {
    // Lo que se llama al volver del diálogo del permiso o de Ajustes. Los launchers se registran
    // al crear la actividad, como exige registerForActivityResult.
    private var alVolver: ((Boolean) -> Unit)? = null

    private val pedirPermiso =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { concedido ->
                alVolver?.invoke(concedido)
                // Cleared after use so a later result cannot call the same callback a second time.
                alVolver = null
            }

    // Al volver de Ajustes se avisa con true sin importar el resultado.
    private val abrirAjustes =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                alVolver?.invoke(true)
                alVolver = null
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Abrir la bienvenida ya la marca como hecha, aunque el usuario la cierre a la mitad.
        Registro.almacen.onboardingHecho = true

        setContent {
            TemaViper {
                OnboardingPantalla(
                        alPedir = ::pedir,
                        alTerminar = {
                            Registro.almacen.onboardingHecho = true
                            finish()
                        },
                )
            }
        }
    }

    /**
     * Every path ends by calling alTerminar once. A permission already granted answers true at
     * once, without opening anything. Only one request can wait at a time, because a new one
     * replaces alVolver.
     */
    private fun pedir(permiso: Permiso, alTerminar: (Boolean) -> Unit) {
        if (Permisos.concedido(this, permiso)) {
            alTerminar(true)
            return
        }

        val delSistema = Permisos.permisoDelSistema(permiso)
        if (delSistema != null) {
            // Stored before launching because the answer only comes back through the launcher's
            // callback.
            alVolver = alTerminar
            pedirPermiso.launch(delSistema)
            return
        }

        // Sin diálogo del sistema: se abre la pantalla de Ajustes de ese permiso, si la hay.
        val ajustes = Permisos.intencionDeAjustes(this, permiso)
        // With neither a system dialog nor a settings screen for this permission, it counts as not
        // granted.
        if (ajustes == null) {
            alTerminar(false)
            return
        }
        alVolver = alTerminar
        try {
            abrirAjustes.launch(ajustes)
        } catch (ex: Exception) {
            // Si la pantalla directa está bloqueada, se intenta con la ficha de la app.
            Bitacora.e("Ajustes directos bloqueados, se va a la ficha de la app", ex)
            try {
                abrirAjustes.launch(Permisos.ajustesDeLaApp(this))
            } catch (e: Exception) {
                // Tampoco se pudo: se avisa que no se concedió.
                alVolver = null
                alTerminar(false)
            }
        }
    }

    companion object {
        /** El intent para abrir la bienvenida. */
        fun intencion(desde: Context): Intent = Intent(desde, OnboardingActivity::class.java)
    }
}
