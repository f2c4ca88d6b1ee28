/*
 * Turns voice-panel conditions into localized display text. `de` maps each MotivoVoz to a string
 * resource id. The composables `aviso` and `avisoDe` resolve either that id or a resource set
 * directly on VozUi into a string. `estado` picks the status line from the VozUi phase and flags.
 * The composable functions use stringResource, so they must be called during composition.
 */
package mx.jalsanix.viper.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Aviso
import mx.jalsanix.viper.core.EstadoVoz
import mx.jalsanix.viper.core.MotivoVoz
import mx.jalsanix.viper.core.VozUi

/** Mensaje de aviso / error traducido a lenguaje llano. */
object Textos {
    /**
     * The when is exhaustive over the enum, so a new MotivoVoz value will not compile until it
     * gets a resource here; AVISO_ENVIADO maps to a notice rather than an error.
     */
    fun de(motivo: MotivoVoz): Int = when (motivo) {
        MotivoVoz.SIN_LIBRETA -> R.string.vz_err_libreta
        MotivoVoz.PENDIENTE -> R.string.vz_err_pendiente
        MotivoVoz.OTRA_PLATAFORMA -> R.string.vz_err_plataforma
        MotivoVoz.APAGADO -> R.string.vz_err_apagado
        MotivoVoz.NO_DISPONIBLE -> R.string.vz_err_no_disponible
        MotivoVoz.DEMASIADAS -> R.string.vz_err_muchas
        MotivoVoz.DEMASIADOS_CANALES -> R.string.vz_err_canales
        MotivoVoz.SIN_PERMISO_MICRO -> R.string.vz_err_permiso
        MotivoVoz.SIN_MICRO -> R.string.vz_err_sin_micro
        MotivoVoz.MICRO_FALLO -> R.string.vz_err_micro
        MotivoVoz.RED -> R.string.vz_err_red
        MotivoVoz.SIN_RESPUESTA -> R.string.vz_err_sin_respuesta
        MotivoVoz.AVISO_ENVIADO -> R.string.vz_aviso_enviado
        MotivoVoz.SIN_AVISOS -> R.string.vz_err_sin_avisos
        MotivoVoz.SIN_SESION -> R.string.vz_err_sesion
        MotivoVoz.GENERICO -> R.string.vz_err_generico
    }

    @Composable
    fun aviso(aviso: Aviso): String = if (aviso.motivo == MotivoVoz.DEMASIADAS && aviso.segundos > 0)
        stringResource(R.string.vz_err_espera, aviso.segundos)
    else stringResource(de(aviso.motivo))

    /**
     * Texto del aviso resolviendo primero el recurso localizado (avisoRes) con su argumento; si no, el
     * aviso de error por motivo. null = no hay nada que mostrar.
     */
    @Composable
    fun avisoDe(v: VozUi): String? = when {
        // A nonzero avisoRes takes priority over aviso, and 0 means no resource was set.
        v.avisoRes != 0 && v.avisoArg != null -> stringResource(v.avisoRes, v.avisoArg!!)
        v.avisoRes != 0 -> stringResource(v.avisoRes)
        v.aviso != null -> aviso(v.aviso!!)
        else -> null
    }

    /** Texto de estado del panel de voz. */
    @Composable
    fun estado(v: VozUi): String = when {
        // Branch order sets priority: call phases come first, then local talking, then the peer
        // talking, so CONECTANDO hides both talking flags.
        v.fase == EstadoVoz.LLAMANDO -> stringResource(R.string.vz_llamando)
        v.fase == EstadoVoz.CONECTANDO -> stringResource(R.string.vz_conectando)
        v.hablando -> stringResource(R.string.vz_hablando)
        // A null peer or name formats as an empty string.
        v.ajeno -> stringResource(R.string.vz_hablando_otro, v.par?.nombre.orEmpty())
        v.fase == EstadoVoz.LISTO -> stringResource(R.string.vz_listo)
        // Without a selected peer the user is prompted to choose one; otherwise they are prompted
        // to talk.
        v.par == null -> stringResource(R.string.vz_elegir)
        else -> stringResource(R.string.vz_hablar)
    }
}
