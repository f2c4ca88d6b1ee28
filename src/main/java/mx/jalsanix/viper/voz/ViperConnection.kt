package mx.jalsanix.viper.voz

import android.content.Context
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause

import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Toque

/**
 * Una llamada de Viper ante el sistema Telecom (autogestionada). Traslada los botones del
 * sistema a VozReal y los cambios de estado de la app a Telecom.
 */
class ViperConnection(
    private val ctx: Context,
    private val toque: Toque?,
) : Connection() {

    init {
        // Self-managed, so the app draws its own call UI.
        connectionProperties = Connection.PROPERTY_SELF_MANAGED
        connectionCapabilities = Connection.CAPABILITY_HOLD or Connection.CAPABILITY_SUPPORT_HOLD
        audioModeIsVoip = true

        // Pasa por INITIALIZING→INITIALIZED antes de sonar o marcar.
        setInitializing()
        setInitialized()
    }

    // ---- entrante: sonar y vibrar ------------------------------------------

    override fun onShowIncomingCallUi() {
        // Falls back from the constructor toque to VozReal's current incoming one; with neither,
        // no notification is shown.
        val t = toque ?: VozReal.dame()?.toqueEntrante() ?: return
        NotificacionLlamada.entrante(ctx, t)
    }

    // ---- botones de la pantalla del sistema / del auricular ----------------

    override fun onAnswer() {
        Bitacora.i("Voz: contestada desde el sistema")
        VozReal.dame()?.contestar()
    }

    /**
     * A video answer is handled as a plain answer.
     */
    override fun onAnswer(videoState: Int) = onAnswer()

    override fun onReject() {
        Bitacora.i("Voz: rechazada desde el sistema")
        VozReal.dame()?.rechazar()
        // VozReal is told first, then Telecom gets the disconnect.
        terminar(DisconnectCause.REJECTED)
    }

    override fun onDisconnect() {
        Bitacora.i("Voz: colgada desde el sistema")
        VozReal.dame()?.colgar(avisarAlServidor = true)
        terminar(DisconnectCause.LOCAL)
    }

    override fun onAbort() {
        // Unlike onDisconnect, this passes avisarAlServidor = false.
        VozReal.dame()?.colgar(avisarAlServidor = false)
        terminar(DisconnectCause.CANCELED)
    }

    override fun onSilence() = NotificacionLlamada.silenciar(ctx)

    override fun onHold() {
        setOnHold()
        VozReal.dame()?.soltar()
    }

    override fun onUnhold() {
        setActive()
    }

    override fun onCallAudioStateChanged(estado: CallAudioState?) {
        val e = estado ?: return
        // Only speaker and Bluetooth are told apart; any other route gives false for both.
        val altavoz = e.route == CallAudioState.ROUTE_SPEAKER
        Bitacora.d("Voz: ruta de audio: ${e.route}")
        VozReal.dame()?.alCambiarRutaDeAudio(altavoz, e.route == CallAudioState.ROUTE_BLUETOOTH)
    }

    // ---- lo que ordenes tú, a Telecom --------------------------------------

    /** Pasa la llamada a activa si aún no lo está. */
    fun marcarActiva() {
        // Skips setActive when already active.
        if (state != Connection.STATE_ACTIVE) setActive()
    }

    fun terminar(causa: Int) {
        try {
            setDisconnected(DisconnectCause(causa))
            destroy()
        } catch (e: Exception) {
            Bitacora.d("Voz: al terminar: ${e.message}")
        } finally {
            // Runs even if the disconnect throws, and clears the bridge only if it still holds
            // this connection, so a newer one stays registered.
            if (PuenteTelecom.conexion === this) PuenteTelecom.conexion = null
        }
    }
}
