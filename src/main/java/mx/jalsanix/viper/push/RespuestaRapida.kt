/*
 * Sends a reply to one chat user without opening the chat. The text is trimmed and capped, then a
 * session token is read or renewed, a REST call resolves the conversation id, and a one-shot
 * socket emits the message and waits for the server's ack. A 401 or 403 on the REST step causes
 * one discard-and-renew retry, and any other failure makes enviar return false. The HTTP client is
 * shared across calls.
 */
package mx.jalsanix.viper.push

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.Registro
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Responder un mensaje DESDE la notificación, sin abrir el chat.
 *
 * Dos pasos:
 *  1. REST POST /api/messages/conversation → el id del "hilo" con esa persona.
 *  2. Socket send_message con el texto.
 */
object RespuestaRapida {

    /**
     * Built lazily on first use and then reused by every conversacion call.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** Manda `texto` a `de`. true si el chat aceptó el mensaje. */
    suspend fun enviar(de: Long, texto: String): Boolean = withContext(Dispatchers.IO) {
        // Text is trimmed, then cut to 2000 characters, so "  hola  " becomes "hola" and
        // whitespace-only text becomes empty and is rejected below.
        val limpio = texto.trim().take(2000)
        if (de <= 0 || limpio.isEmpty()) return@withContext false

        val sesion = Registro.sesion
        var token = sesion.jwt() ?: sesion.renovar()
        if (token == null) {
            Bitacora.e("Respuesta rápida: sin pase del chat")
            return@withContext false
        }

        // Only the -401 sentinel triggers the retry, and it is retried only once, so a second -401
        // falls through to the check below and returns false.
        var conv = conversacion(token, de)
        if (conv == -401L) {
            // Token revocado: borrar + renovar.
            sesion.descartar(token)
            token = sesion.renovar() ?: return@withContext false
            conv = conversacion(token, de)
        }
        // Rejects 0 (failure or missing id) as well as a sentinel left over from the retry.
        if (conv <= 0) return@withContext false

        mandar(token, conv, limpio)
    }

    /** id de la conversación, -401 si el pase murió, 0 si falló. */
    private fun conversacion(token: String, de: Long): Long = try {
        val body = JSONObject().put("user_id", de).toString()
            .toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("${Config.apiChat.trimEnd('/')}/api/messages/conversation")
            .post(body)
            .header("Authorization", "Bearer $token")
            .build()
        http.newCall(req).execute().use { r ->
            when {
                // Both codes map to the same sentinel so that enviar discards the token and renews
                // it.
                r.code == 401 || r.code == 403 -> -401L
                // Other non-2xx codes give 0, and a 2xx body without conversation_id also gives 0
                // through optLong's default.
                !r.isSuccessful -> 0L
                else -> JSONObject(r.body?.string() ?: "{}").optLong("conversation_id", 0L)
            }
        }
    } catch (e: Exception) {
        // Network and JSON errors give 0, not the sentinel, so they never trigger a token renewal.
        Bitacora.e("Respuesta rápida: conversación", e); 0L
    }

    /** Abre el socket, emite send_message con ack y cierra. */
    private suspend fun mandar(token: String, conv: Long, texto: String): Boolean {
        // Whichever of ack, connect error or emit failure completes it first sets the result, and
        // later complete calls are ignored.
        val listo = CompletableDeferred<Boolean>()
        var socket: Socket? = null
        try {
            // With reconnection disabled, a failed connect ends through EVENT_CONNECT_ERROR
            // instead of retrying.
            val opts = IO.Options.builder()
                .setTransports(arrayOf("websocket", "polling"))
                .setAuth(mapOf("token" to token))
                .setReconnection(false)
                .setTimeout(8000)
                .build()
            val s = IO.socket(Config.apiChat, opts)
            socket = s
            s.on(Socket.EVENT_CONNECT) {
                try {
                    val data = JSONObject().put("conversation_id", conv).put("content", texto)
                    s.emit("send_message", data, Ack { args ->
                        val ok = (args.firstOrNull() as? JSONObject)?.optBoolean("ok", false) ?: false
                        // An ack whose first argument is not a JSONObject, or lacks "ok", counts
                        // as false.
                        listo.complete(ok)   // ack del servidor
                    })
                } catch (e: Exception) { listo.complete(false) }
            }
            s.on(Socket.EVENT_CONNECT_ERROR) { listo.complete(false) }
            s.connect()
        } catch (e: Exception) {
            Bitacora.e("Respuesta rápida: socket", e); return false
        }
        // Timing out after 12 s gives null, which is treated as false.
        val ok = withTimeoutOrNull(12_000) { listo.await() } ?: false
        // Runs on both success and timeout, so the socket never outlives the call, and close
        // errors are ignored.
        try { socket?.disconnect(); socket?.close() } catch (_: Exception) {}
        return ok
    }
}
