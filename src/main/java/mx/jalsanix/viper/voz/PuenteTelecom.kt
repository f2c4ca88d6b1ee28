package mx.jalsanix.viper.voz

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Toque

/**
 * El puente entre la red (tocado/aceptar/colgar) y el `ConnectionService`
 * (el sistema pintando la llamada). Registra una cuenta Telecom propia una
 * sola vez por proceso y, durante la llamada, guarda la única
 * [ViperConnection] activa.
 */
object PuenteTelecom {

    /**
     * Together with the service component, this id identifies the account. Changing it yields a
     * different handle, which Telecom treats as a separate account.
     */
    private const val ID_CUENTA = "viper_voz"

    const val EXTRA_DE = "mx.jalsanix.viper.DE"
    const val EXTRA_NOMBRE = "mx.jalsanix.viper.NOMBRE"
    const val EXTRA_AVATAR = "mx.jalsanix.viper.AVATAR"
    const val EXTRA_CANAL = "mx.jalsanix.viper.CANAL"

    /** La conexión de la llamada en curso (solo hay una a la vez). */
    @Volatile internal var conexion: ViperConnection? = null

    /** Datos del toque que originó la llamada saliente/entrante en curso. */
    @Volatile internal var toquePendiente: Toque? = null

    /**
     * Set only after registerPhoneAccount returns without throwing, so a failed or skipped attempt
     * is tried again on the next call.
     */
    @Volatile private var registrada = false

    fun cuenta(ctx: Context): PhoneAccountHandle = PhoneAccountHandle(
        ComponentName(ctx.applicationContext, ViperConnectionService::class.java),
        ID_CUENTA
    )

    /** Registra la cuenta la primera vez (idempotente, silenciosa). */
    fun registrarCuenta(ctx: Context) {
        if (registrada) return
        try {
            val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return
            // A self-managed account means the app draws its own call screen while Telecom still
            // arbitrates calls and audio.
            val cuenta = PhoneAccount.builder(
                cuenta(ctx), ctx.getString(R.string.vz_cuenta_telecom)
            ).setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                .setShortDescription(ctx.getString(R.string.vz_cuenta_telecom_desc))
                .build()
            tm.registerPhoneAccount(cuenta)
            registrada = true
        } catch (e: Exception) {
            Bitacora.e("Voz: no se pudo registrar la cuenta: ${e.message}")
        }
    }

    /**
     * Pinta una llamada entrante a partir del [toque]. Telecom puede
     * negarse (por ejemplo, si ya hay otra llamada en curso); en ese caso
     * solo se deja constancia en la bitácora.
     */
    fun entrante(ctx: Context, toque: Toque) {
        // Stored before any check, so it stays set even when Telecom refuses the call below.
        toquePendiente = toque
        try {
            registrarCuenta(ctx)
            val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return
            val handle = cuenta(ctx)
            // When Telecom refuses, the call is only logged and nothing is added.
            if (!tm.isIncomingCallPermitted(handle)) {
                Bitacora.i("Voz: Telecom no permite la llamada ahora (¿otra en curso?)")
                return
            }
            // These extras reach the connection service. For de = 42 the address is
            // "sip:viper-42".
            val extras = Bundle().apply {
                putParcelable(
                    TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.fromParts(PhoneAccount.SCHEME_SIP, "viper-${toque.de}", null)
                )
                putBoolean(TelecomManager.EXTRA_INCOMING_VIDEO_STATE, false)
                putLong(EXTRA_DE, toque.de)
                putString(EXTRA_NOMBRE, toque.nombre)
                putString(EXTRA_AVATAR, toque.avatar)
                putString(EXTRA_CANAL, toque.canal)
            }
            tm.addNewIncomingCall(handle, extras)
        } catch (e: SecurityException) {
            Bitacora.e("Voz: falta el permiso para gestionar llamadas propias: ${e.message}")
        } catch (e: Exception) {
            Bitacora.e("Voz: Telecom rechazó la llamada entrante: ${e.message}")
        }
    }

    /** El usuario arma una llamada hacia [con]. */
    fun saliente(ctx: Context, con: Long, nombre: String) {
        try {
            registrarCuenta(ctx)
            val tm = ctx.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return
            val handle = cuenta(ctx)
            // A refusal returns silently, with no log, and leaves toquePendiente as it was.
            if (!tm.isOutgoingCallPermitted(handle)) return
            // An outgoing call has no avatar and an empty channel.
            toquePendiente = Toque(con, nombre, null, "", System.currentTimeMillis())
            val extras = Bundle().apply {
                // Names this self-managed account so placeCall is routed here rather than to the
                // default calling account.
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
                putLong(EXTRA_DE, con)
                putString(EXTRA_NOMBRE, nombre)
            }
            tm.placeCall(
                Uri.fromParts(PhoneAccount.SCHEME_SIP, "viper-$con", null),
                extras
            )
        } catch (e: SecurityException) {
            Bitacora.e("Voz: sin permiso para llamada saliente: ${e.message}")
        } catch (e: Exception) {
            Bitacora.e("Voz: Telecom rechazó la llamada saliente: ${e.message}")
        }
    }

    fun hayConexion(): Boolean = conexion != null

    // ── red / UI de VIPER → sistema ──────────────────────────────────────

    /** El par contestó: la conexión pasa a activa. */
    fun contestada() {
        conexion?.marcarActiva()
    }

    /** Rechazada: se termina la conexión y se olvida el toque. */
    fun rechazada() {
        conexion?.terminar(DisconnectCause.REJECTED)
        // Cleared after terminar so hayConexion() reports false from here on.
        conexion = null
        toquePendiente = null
    }

    /** Se acabó la voz (cortó cualquiera de los dos lados). */
    fun colgada() {
        conexion?.terminar(DisconnectCause.LOCAL)
        conexion = null
        toquePendiente = null
    }

    /** Ruta de audio: altavoz (on) o auricular normal (off). */
    fun altavoz(encendido: Boolean) {
        // Does nothing when there is no active connection.
        conexion?.setAudioRoute(
            if (encendido) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_EARPIECE
        )
    }
}
