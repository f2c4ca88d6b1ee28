package mx.jalsanix.viper.core

import android.content.Context
import android.content.SharedPreferences

import java.security.SecureRandom

/**
 * Preferencias simples de la app, guardadas en las SharedPreferences "viper".
 */
class Almacen(contexto: Context) {

    private val prefs: SharedPreferences = contexto.applicationContext
        .getSharedPreferences("viper", Context.MODE_PRIVATE)

    /** Token de sesión con el backend. */
    var jwt: String?
        get() = prefs.getString(JWT, null)
        set(valor) { prefs.edit().putString(JWT, valor).apply() }

    /** Caducidad del JWT. 0 = sin valor. */
    var jwtCaduca: Long
        get() = prefs.getLong(JWT_CADUCA, 0)
        set(valor) { prefs.edit().putLong(JWT_CADUCA, valor).apply() }

    /** ID persistente del usuario; 0 = sin ID. */
    var jalsanixId: Long
        get() = prefs.getLong(MID, 0)
        set(valor) { prefs.edit().putLong(MID, valor).apply() }

    /** Token FCM actual (dispositivo). */
    var fcm: String?
        get() = prefs.getString(FCM, null)
        set(valor) { prefs.edit().putString(FCM, valor).apply() }

    /** true tras registrar el token FCM en el servidor. */
    var fcmRegistrado: Boolean
        get() = prefs.getBoolean(FCM_OK, false)
        set(valor) { prefs.edit().putBoolean(FCM_OK, valor).apply() }

    /** Si ya vio el tutorial. */
    var onboardingHecho: Boolean
        get() = prefs.getBoolean(ONBOARDING, false)
        set(valor) { prefs.edit().putBoolean(ONBOARDING, valor).apply() }

    /** URL guardada del backend de chat. */
    var apiChat: String?
        get() = prefs.getString(API_CHAT, null)
        set(valor) { prefs.edit().putString(API_CHAT, valor).apply() }

    /** Base guardada de voz. */
    var vozUrl: String?
        get() = prefs.getString(VOZ_URL, null)
        set(valor) { prefs.edit().putString(VOZ_URL, valor).apply() }

    // --- Diálogo "permitir sin restricción de batería" ---

    /** Momento de la última vez que el diálogo se mostró. */
    var bateriaPedida: Long
        get() = prefs.getLong(BAT_PEDIDA, 0)
        set(valor) { prefs.edit().putLong(BAT_PEDIDA, valor).apply() }

    /** Momento hasta el cual "más tarde" lo deja en paz. */
    var bateriaLuego: Long
        get() = prefs.getLong(BAT_LUEGO, 0)
        set(valor) { prefs.edit().putLong(BAT_LUEGO, valor).apply() }

    // --- Detección de actualizaciones ---

    /** Momento de la última revisión de actualizaciones. */
    var ultimaRevisionUpdate: Long
        get() = prefs.getLong(UPD, 0)
        set(valor) { prefs.edit().putLong(UPD, valor).apply() }

    /** Versión que el usuario eligió omitir. */
    var versionOmitida: Int
        get() = prefs.getInt(UPD_OMITIR, 0)
        set(valor) { prefs.edit().putInt(UPD_OMITIR, valor).apply() }

    // --- Mi ubicación ---

    /** Si el usuario prendió su ubicación (por defecto apagada). */
    var ubicOn: Boolean
        get() = prefs.getBoolean(UBIC_ON, false)
        set(valor) { prefs.edit().putBoolean(UBIC_ON, valor).apply() }

    /** Con quién la comparte; por defecto "normal". */
    var ubicModo: String
        get() = prefs.getString(UBIC_MODO, "normal") ?: "normal"
        set(valor) { prefs.edit().putString(UBIC_MODO, valor).apply() }

    /** Endpoint guardado de ubicación, o null. */
    var ubicApi: String?
        get() = prefs.getString(UBIC_API, null)
        set(valor) { prefs.edit().putString(UBIC_API, valor).apply() }

    /** Nombre público elegido para Mi ubicación. */
    var ubicNombre: String
        get() = prefs.getString(UBIC_NOMBRE, "") ?: ""
        set(valor) { prefs.edit().putString(UBIC_NOMBRE, valor).apply() }

    /** Si ya se pidió el permiso de ubicación. */
    var ubicPermisoPedido: Boolean
        get() = prefs.getBoolean(UBIC_PEDIDO, false)
        set(valor) { prefs.edit().putBoolean(UBIC_PEDIDO, valor).apply() }

    // --- Malla mesh ---

    /** Alias local opcional para la malla. */
    var mallaNombre: String
        get() = prefs.getString(MALLA_NOMBRE, "") ?: ""
        set(valor) { prefs.edit().putString(MALLA_NOMBRE, valor).apply() }

    /** Radio máximo de la malla, entre 1 y 5 saltos (por defecto 3). */
    var mallaSaltos: Int
        get() = prefs.getInt(MALLA_SALTOS, 3).coerceIn(1, 5)
        set(valor) { prefs.edit().putInt(MALLA_SALTOS, valor.coerceIn(1, 5)).apply() }

    /** PIN del canal malla (vacío = abierto). */
    var mallaPin: String
        get() = prefs.getString(MALLA_PIN, "") ?: ""
        set(valor) { prefs.edit().putString(MALLA_PIN, valor).apply() }

    /** Si la malla ya se usó alguna vez. */
    var mallaUsada: Boolean
        get() = prefs.getBoolean(MALLA_USADA, false)
        set(valor) { prefs.edit().putBoolean(MALLA_USADA, valor).apply() }

    /**
     * ID de la malla. Con JalsaNix ID usa ese mismo número; sin él, un aleatorio
     * estable que se genera una vez y se guarda en las preferencias.
     */
    fun mallaId(): Int {
        val mid = jalsanixId
        if (mid > 0) return (mid and 0xFFFFFFFFL).toInt()
        var azar = prefs.getInt(MALLA_AZAR, 0)
        if (azar == 0) {
            azar = 0x01000000 + SecureRandom().nextInt(0x07FFFFFF)
            prefs.edit().putInt(MALLA_AZAR, azar).apply()
        }
        return azar
    }

    fun olvidarSesion() {
        // Borra el token, su caducidad y el ID, y marca el FCM como no registrado.
        prefs.edit()
            .remove(JWT).remove(JWT_CADUCA).remove(MID)
            .putBoolean(FCM_OK, false)
            // La ubicación se apaga: una sesión nueva debe encenderla de forma explícita.
            .putBoolean(UBIC_ON, false)
            .apply()
    }

    private companion object {
        const val JWT = "jwt"
        const val JWT_CADUCA = "jwt_caduca"
        const val MID = "jalsanix_id"
        const val FCM = "fcm"
        const val FCM_OK = "fcm_ok"
        const val ONBOARDING = "onboarding"
        const val API_CHAT = "api_chat"
        const val VOZ_URL = "voz_url"
        const val BAT_PEDIDA = "bat_pedida"
        const val BAT_LUEGO = "bat_luego"
        const val UPD = "upd_revisado"
        const val UPD_OMITIR = "upd_omitir"
        const val UBIC_ON = "ubic_on"
        const val UBIC_MODO = "ubic_modo"
        const val UBIC_API = "ubic_api"
        const val UBIC_NOMBRE = "ubic_nombre"
        const val UBIC_PEDIDO = "ubic_pedido"
        const val MALLA_SALTOS = "malla_saltos"
        const val MALLA_NOMBRE = "malla_nombre"
        const val MALLA_PIN = "malla_pin"
        const val MALLA_AZAR = "malla_azar"
        const val MALLA_USADA = "malla_usada"
    }
}
