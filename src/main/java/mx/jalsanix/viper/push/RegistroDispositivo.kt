package mx.jalsanix.viper.push

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import com.google.firebase.messaging.FirebaseMessaging

import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.io.use

import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.core.Sesion

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Registro del aparato en el servicio de avisos (/voz/api/devices).
 *
 * La petición va con el JWT de la sesión como Bearer. Si no se logra, se
 * reintenta en escalera según ESPERAS y el registro queda marcado como
 * pendiente; el centinela ([CentinelaReceiver]) lo vuelve a intentar más tarde.
 */
object RegistroDispositivo {

    private const val PREFS = "viper_push"
    private const val K_ULTIMO = "ultimo_token"
    private const val K_PENDIENTE = "pendiente"
    private const val RUTA = "/voz/api/devices"

    /**
     * SupervisorJob keeps one failed registration from cancelling the others in this scope.
     */
    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    private val ESPERAS = longArrayOf(1_000, 3_000, 8_000, 20_000, 45_000)

    @Volatile
    private var enCurso = false

    /** Pide el token actual a Firebase y lo registra. */
    fun sincronizar(ctx: Context, sesion: Sesion) {
        // While a token request is in flight, further calls are dropped. Each listener and the
        // catch clear the flag, so the next call can proceed.
        if (enCurso) return
        enCurso = true
        // The application context is kept because the callbacks and the coroutine may outlive the
        // caller.
        val app = ctx.applicationContext
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    enCurso = false
                    // A blank token is only logged. The pending flag is left as it was.
                    if (token.isNullOrBlank()) {
                        Bitacora.e("Firebase devolvió un token vacío")
                        return@addOnSuccessListener
                    }
                    mandar(app, sesion, token)
                }
                .addOnFailureListener { e ->
                    enCurso = false
                    Bitacora.e("No se pudo obtener el token de Firebase", e)
                    // A failed token request is not retried here: the pending flag records it and
                    // the sentinel tries again later.
                    prefs(app).edit().putBoolean(K_PENDIENTE, true).apply()
                    CentinelaReceiver.programar(app)
                }
        } catch (e: Throwable) {
            // Firebase no está configurado: se sigue sin avisos.
            enCurso = false
            Bitacora.e("Firebase no está configurado en esta compilación", e)
        }
    }

    /** El token cambió: se guarda y se vuelve a mandar. */
    fun tokenNuevo(ctx: Context, token: String) {
        val app = ctx.applicationContext
        // The token is stored before sending, so K_ULTIMO holds it even if registration never
        // succeeds.
        prefs(app).edit().putString(K_ULTIMO, token).apply()
        mandar(app, Registro.sesion, token)
    }

    /** ¿Quedó un registro sin hacer? */
    fun hayPendiente(ctx: Context): Boolean =
        prefs(ctx).getBoolean(K_PENDIENTE, false)

    private fun mandar(ctx: Context, sesion: Sesion, token: String) {
        Registro.almacen.fcm = token   // la página lo lee con PuenteJs.fcmToken()
        ambito.launch {
            // Runs ESPERAS.size + 1 passes, six in all. A wait follows each pass but the last: 1 +
            // 3 + 8 + 20 + 45 = 77 s at most before giving up.
            for (intento in 0..ESPERAS.size) {
                val base = Config.vozUrl
                // A bad address counts as a failed pass. The ladder keeps waiting in case
                // Config.vozUrl changes, and only the final pass marks the registration pending.
                if (!base.startsWith("http")) {
                    Bitacora.e("Registro: la dirección del servicio de voz no sirve ($base); se espera")
                    if (intento >= ESPERAS.size) {
                        prefs(ctx).edit().putBoolean(K_PENDIENTE, true).apply()
                        return@launch
                    }
                } else {
                    when (intentarUnaVez(ctx, sesion, token)) {
                        Resultado.OK -> {
                            // The token and the cleared pending flag are written in one edit.
                            prefs(ctx).edit()
                                .putString(K_ULTIMO, token)
                                .putBoolean(K_PENDIENTE, false)
                                .apply()
                            Bitacora.i("Aparato registrado para avisos")
                            return@launch
                        }
                        Resultado.RECHAZADO -> {
                            // El servidor no aceptó el aparato: se deja
                            // pendiente, sin reintentar.
                            prefs(ctx).edit().putBoolean(K_PENDIENTE, true).apply()
                            Bitacora.e("El servidor rechazó el registro del aparato")
                            return@launch
                        }
                        Resultado.REINTENTAR -> Unit
                    }
                }
                // No wait after the final pass, because ESPERAS has one entry fewer than there are
                // passes.
                if (intento < ESPERAS.size) delay(ESPERAS[intento])
            }
            // Reached only when every pass ended in REINTENTAR or a bad address.
            prefs(ctx).edit().putBoolean(K_PENDIENTE, true).apply()
            Bitacora.e("Aparato sin registrar tras ${ESPERAS.size} intentos")
        }.invokeOnCompletion { if (hayPendiente(ctx)) CentinelaReceiver.programar(ctx) }
    }

    /** Un intento completo; si lo rechazan, renueva el JWT y lo vuelve a probar. */
    private suspend fun intentarUnaVez(ctx: Context, sesion: Sesion, token: String): Resultado {
        val jwt = sesion.jwt()
        val primero = llamar(ctx, sesion, token, jwt)
        // Only RECHAZADO leads to a JWT renewal. OK and REINTENTAR are returned as they are.
        if (primero != Resultado.RECHAZADO) return primero
        sesion.descartar(jwt)   // sin esto, renovar() devuelve el mismo pase rechazado
        // Se intenta una sola renovación del JWT antes de rendirse.
        val jwtFresco = try { sesion.renovar() } catch (_: Throwable) { null } ?: return Resultado.RECHAZADO
        return llamar(ctx, sesion, token, jwtFresco)
    }

    private suspend fun llamar(ctx: Context, sesion: Sesion, token: String, jwt: String?): Resultado =
        withContext(Dispatchers.IO) {
            // With no JWT yet, the pass is retried, giving the session time to appear during the
            // waits.
            if (jwt.isNullOrBlank()) {
                Bitacora.d("Registro: todavía no hay sesión con la que identificarse")
                return@withContext Resultado.REINTENTAR
            }
            val cuerpo = JSONObject().apply {
                put("token", token)
                put("plataforma", "android")
                // El aparato queda ligado a la casa de la sesión.
                put("jalsanix_id", sesion.jalsanixId())
                put("modelo", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("so", Build.VERSION.SDK_INT)
                put("app", "1.3.3-pruebas")
                put("build", 27)
                put("tz", TimeZone.getDefault().id)
            }.toString()

            // An address that OkHttp cannot parse throws IllegalArgumentException here. It is
            // retried like a network failure.
            val peticion = try {
                Request.Builder()
                    .url("${Config.vozUrl.trimEnd('/')}$RUTA")
                    .post(cuerpo.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .header("Accept", "application/json")
                    .apply { header("Authorization", "Bearer $jwt") }
                    .build()
            } catch (e: IllegalArgumentException) {
                Bitacora.e("Registro: dirección inválida", e)
                return@withContext Resultado.REINTENTAR
            }

            // Exceptions from execute() or from reading the body are taken as network failures and
            // retried.
            return@withContext try {
                http.newCall(peticion).execute().use { resp ->
                    val txt = resp.body?.string().orEmpty()
                    when {
                        resp.isSuccessful -> {
                            // An unreadable body or a missing "ok" counts as success. Only an
                            // explicit "ok": false is a rejection.
                            val ok = try { JSONObject(txt).optBoolean("ok", true) } catch (_: Throwable) { true }
                            if (ok) Resultado.OK else Resultado.RECHAZADO
                        }
                        // Los 4xx no se arreglan reintentando; los demás
                        // códigos y la falla de red sí se reintentan.
                        resp.code in 400..499 -> Resultado.RECHAZADO
                        else -> Resultado.REINTENTAR
                    }
                }
            } catch (e: Exception) {
                Bitacora.d("Registro: fallo de red (${e.message})")
                Resultado.REINTENTAR
            }
        }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private enum class Resultado { OK, REINTENTAR, RECHAZADO }
}
