/*
 * Builds the Telecom connection for each incoming or outgoing Viper call and stores it in
 * PuenteTelecom.conexion, replacing any earlier one. Caller data is rebuilt from the request
 * extras by deLosExtras. For incoming calls, VozReal's pending toque is used when the extras lack
 * one. Incoming connections start ringing and outgoing ones dialing. A failed outgoing creation
 * hangs up in VozReal, while a failed incoming one is only logged.
 */
package mx.jalsanix.viper.voz

import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Toque

/**
 * Servicio que Telecom llama para crear las conexiones de Viper, entrantes y salientes.
 * La conexión creada queda registrada en PuenteTelecom.
 */
class ViperConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        cuenta: PhoneAccountHandle?,
        peticion: ConnectionRequest?,
    ): Connection {
        val t = deLosExtras(peticion) ?: VozReal.dame()?.toqueEntrante()
        val c = ViperConnection(applicationContext, t)
        c.setAddress(peticion?.address, TelecomManager.PRESENTATION_ALLOWED)
        // A null or blank name becomes a single space, so the system never receives an empty
        // display name.
        c.setCallerDisplayName(t?.nombre.orEmpty().ifBlank { " " }, TelecomManager.PRESENTATION_ALLOWED)
        c.setRinging()
        // ViperConnection.terminar clears this field only while it still points to that same
        // connection.
        PuenteTelecom.conexion = c
        return c
    }

    override fun onCreateIncomingConnectionFailed(
        cuenta: PhoneAccountHandle?,
        peticion: ConnectionRequest?,
    ) {
        Bitacora.i("Voz: Telecom rechazó la llamada entrante")
    }

    override fun onCreateOutgoingConnection(
        cuenta: PhoneAccountHandle?,
        peticion: ConnectionRequest?,
    ): Connection {
        val t = deLosExtras(peticion)
        val c = ViperConnection(applicationContext, t)
        c.setAddress(peticion?.address, TelecomManager.PRESENTATION_ALLOWED)
        c.setDialing()
        PuenteTelecom.conexion = c
        return c
    }

    override fun onCreateOutgoingConnectionFailed(
        cuenta: PhoneAccountHandle?,
        peticion: ConnectionRequest?,
    ) {
        Bitacora.i("Voz: Telecom rechazó la llamada saliente")
        // The server is told too, so the call ends on both sides.
        VozReal.dame()?.colgar(avisarAlServidor = true)
    }

    /** Rehace el toque desde los extras de la petición. */
    private fun deLosExtras(p: ConnectionRequest?): Toque? {
        val e: Bundle = p?.extras ?: return null
        // Se busca primero bajo EXTRA_INCOMING_CALL_EXTRAS y, si no está, en la raíz de los extras.
        val b = e.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) ?: e
        val de = b.getLong(PuenteTelecom.EXTRA_DE, 0L)
        // A missing sender id reads as the default 0, so the function returns null and no Toque is
        // built.
        if (de <= 0L) return null
        // The timestamp is the creation time here, not a value from the extras.
        return Toque(
            de,
            b.getString(PuenteTelecom.EXTRA_NOMBRE).orEmpty(),
            b.getString(PuenteTelecom.EXTRA_AVATAR),
            b.getString(PuenteTelecom.EXTRA_CANAL).orEmpty(),
            System.currentTimeMillis(),
        )
    }
}
