package mx.jalsanix.viper.voz

import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Sesion
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * La señalización de voz sobre Socket.IO: avisos de disponibilidad,
 * timbre, contestación, piso y cierre, y el paso de las señales
 * (SDP / ICE) entre los extremos de la llamada.
 *
 * Se autentica con el JWT de la [Sesion]; si falta o el servidor lo
 * rechaza, se pide uno nuevo una vez y se vuelve a armar el socket.
 */
class Senalizacion(
    private val sesion: Sesion,
    private val oyente: Oyente,
) {

    /** Quien recibe lo que llega por la señalización. */
    interface Oyente {
        /** El socket quedó conectado. */
        fun alConectar()
        /** No hubo token válido ni se pudo renovar, o no se pudo armar el socket. */
        fun alFallarAuth()
        /** Alguien hizo sonar el timbre. */
        fun alTimbre(d: JSONObject)
        /** Contestaron la llamada. */
        fun alContestada(d: JSONObject)
        /** Ya se puede abrir llamada a esta identidad. */
        fun alDisponible(quien: JSONObject)
        /** Señal de WebRTC. */
        fun alSenal(d: JSONObject)
        /** Se tomó o soltó el piso. */
        fun alPiso(d: JSONObject)
        /** Se cerró la llamada. */
        fun alCerrado(d: JSONObject)
    }

    private var socket: Socket? = null
    @Volatile private var armando = false       // para no armar dos socket en fila
    @Volatile private var muerta = false        // ya se desconectó a propósito
    // Marca que el socket se soltó a propósito, para que el aviso de
    // desconexión distinga un corte pedido de uno inesperado.
    @Volatile private var soltandoAdrede = false
    private var token: String? = null
    private var yaRenovo = false      // una sola renovación por conexión
    private var vigilante: Job? = null

    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Callbacks que esperan a que el socket quede conectado. */
    private val pendientes = ConcurrentLinkedQueue<() -> Unit>()

    /** ¿Ya se puede mandar señal por acá? */
    fun conectado(): Boolean = socket?.connected() == true

    /**
     * Abre la señalización (una sola, aunque la pidan varias veces) y
     * llama a [alListo] cuando el socket ya está conectado.
     */
    fun conectar(alListo: (() -> Unit)? = null) {
        // After desconectar this flag stays set, so every later call returns here for the rest of
        // this instance's life.
        if (muerta) return
        // The callback is queued before any other check, so it runs on whichever connect happens
        // next. This covers a socket that already exists, one being built, or one built after a
        // token renewal.
        alListo?.let { pendientes.add(it) }

        val s = socket
        if (s != null) {
            // A socket that exists but is down is only reconnected. The queued callback then fires
            // from the EVENT_CONNECT handler.
            if (s.connected()) dispararListo() else s.connect()
            return
        }
        // A build is already under way, possibly waiting on sesion.renovar(). The callback queued
        // above runs when that socket connects.
        if (armando) return   // ya se está armando: nada más que hacer
        armando = true

        token = sesion.jwt()
        if (token.isNullOrBlank()) {
            // Sin token guardado: se pide uno nuevo antes de armar
            ambito.launch {
                // A renewal that throws is treated the same as one that returns a blank token.
                val nuevo = runCatching { sesion.renovar() }.getOrNull()
                if (nuevo.isNullOrBlank()) {
                    armando = false
                    oyente.alFallarAuth()
                    return@launch
                }
                token = nuevo
                armarSocket()
            }
        } else {
            armarSocket()
        }
    }

    private fun armarSocket() {
        if (muerta) { armando = false; return }
        try {
            // Reconnection gives up after 6 attempts, with a delay starting at 700 ms and capped
            // at 6000 ms. A null token is sent as an empty string in the auth map.
            val opciones = IO.Options.builder()
                .setPath(sesion.vozPath())
                .setTransports(arrayOf("websocket", "polling"))
                .setAuth(mapOf("token" to (token ?: "")))
                .setReconnection(true)
                .setReconnectionAttempts(6)
                .setReconnectionDelay(700)
                .setReconnectionDelayMax(6000)
                .setTimeout(10000)
                .build()

            val s = IO.socket(sesion.vozUrl(), opciones)
            // The socket is assigned before armando is cleared. From this point conectar sees the
            // socket and no longer treats a build as pending.
            socket = s
            armando = false
            soltandoAdrede = false

            enganchar(s)
            vigilarElToken()
            s.connect()
        } catch (e: Exception) {
            armando = false
            Bitacora.e("Voz: no se pudo armar el socket: ${e.message}")
            oyente.alFallarAuth()
        }
    }

    /**
     * Sigue los cambios de token de la sesión. Con un token nuevo se
     * guarda y, si el socket no está conectado, se vuelve a armar con él.
     */
    private fun vigilarElToken() {
        // Only one watcher runs per instance, until desconectar cancels it.
        if (vigilante != null) return
        vigilante = ambito.launch {
            sesion.cambios.collect { nuevo ->
                if (nuevo.isNullOrBlank() || nuevo == token) return@collect
                token = nuevo
                // Un socket ya conectado se deja como está
                if (socket?.connected() == true) return@collect
                Bitacora.i("Voz: token nuevo, se vuelve a conectar la señalización")
                // Se suelta sólo el socket; oyente y pendientes se conservan
                synchronized(this@Senalizacion) { soltarSocket(); armarSocket() }
            }
        }
    }

    /** Cuelga los manejadores de eventos del socket. */
    private fun enganchar(s: Socket) {
        s.on(Socket.EVENT_CONNECT) {
            // Each successful connection allows one more renewal on a later auth error.
            yaRenovo = false
            oyente.alConectar()
            dispararListo()
        }

        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val msg = args.firstOrNull()?.toString().orEmpty()
            Bitacora.e("Voz: error de conexión: $msg")
            // Error de autenticación: se renueva una vez; si vuelve a fallar, se avisa
            if (msg.contains("token", true) || msg.contains("auth", true)) {
                // A second auth error before any successful connect means the renewed token was
                // rejected too.
                if (yaRenovo) {
                    oyente.alFallarAuth()
                } else {
                    yaRenovo = true
                    ambito.launch {
                        val nuevo = runCatching { sesion.renovar() }.getOrNull()
                        if (nuevo.isNullOrBlank()) {
                            oyente.alFallarAuth()
                        } else {
                            token = nuevo
                            // El token va en las opciones del socket:
                            // se suelta y se arma uno nuevo con él (uno a la vez con el vigilante)
                            synchronized(this@Senalizacion) { soltarSocket(); armarSocket() }
                        }
                    }
                }
            }
        }

        s.on(Socket.EVENT_DISCONNECT) { args ->
            val porQue = args.firstOrNull()?.toString().orEmpty()
            if (soltandoAdrede) Bitacora.i("Voz: socket cerrado por nosotros ($porQue)")
            else Bitacora.e("Voz: socket caído SIN pedirlo ($porQue)")
        }

        // Only the "de" object is passed on. Events whose first argument is not a JSONObject are
        // ignored.
        s.on("voz:disponible") { a -> primero(a)?.optJSONObject("de")?.let { oyente.alDisponible(it) } }
        s.on("voz:timbre") { a -> primero(a)?.let { oyente.alTimbre(it) } }
        s.on("voz:contestada") { a -> primero(a)?.let { oyente.alContestada(it) } }
        s.on("voz:senal") { a -> primero(a)?.let { oyente.alSenal(it) } }
        s.on("voz:piso") { a -> primero(a)?.let { oyente.alPiso(it) } }
        s.on("voz:cerrado") { a -> primero(a)?.let { oyente.alCerrado(it) } }
    }

    private fun dispararListo() {
        // The queue is drained until empty, so callbacks added while it runs are also executed.
        while (true) {
            val f = pendientes.poll() ?: return
            f()
        }
    }

    // ── Eventos que se mandan al servidor ──

    fun abrir(con: Long, respuesta: (Boolean, JSONObject?) -> Unit) =
        emitirConAck("voz:abrir", JSONObject().put("con", con), respuesta)

    fun contestar(
        sesionVoz: String,
        acepto: Boolean = true,
        respuesta: (Boolean, JSONObject?) -> Unit,
    ) = emitirConAck(
        "voz:contestar",
        JSONObject().put("sesion", sesionVoz).put("acepto", acepto),
        respuesta,
    )

    fun senal(sesionVoz: String, tipo: String, datos: JSONObject?) {
        // With no socket the signal is dropped without any report, unlike the acknowledged events.
        val s = socket ?: return
        if (datos == null) return
        s.emit(
            "voz:senal",
            JSONObject().put("sesion", sesionVoz).put("tipo", tipo).put("datos", datos),
        )
    }

    fun piso(sesionVoz: String, tomar: Boolean, respuesta: (Boolean, JSONObject?) -> Unit) =
        emitirConAck(
            "voz:piso",
            JSONObject().put("sesion", sesionVoz).put("tomar", tomar),
            respuesta,
        )

    fun cerrar(sesionVoz: String) {
        socket?.emit("voz:cerrar", JSONObject().put("sesion", sesionVoz))
    }

    fun tocar(a: Long, respuesta: (Boolean, JSONObject?) -> Unit) =
        emitirConAck("voz:tocar", JSONObject().put("a", a), respuesta)

    /** Evento con acuse: sin socket conectado responde (false, null) al instante. */
    private fun emitirConAck(
        evento: String,
        cuerpo: JSONObject,
        respuesta: (Boolean, JSONObject?) -> Unit,
    ) {
        val s = socket
        if (s == null || !s.connected()) {
            respuesta(false, null)
            return
        }
        s.emit(evento, arrayOf<Any>(cuerpo)) { args ->
            val d = args.firstOrNull() as? JSONObject
            // The call counts as success only when the first ack argument is a JSONObject whose
            // "ok" is true. The object is still passed along on failure.
            respuesta(d?.optBoolean("ok", false) == true, d)
        }
    }

    /** Saca de la cola y devuelve los callbacks que esperaban conexión. */
    fun soltarPendientes(): List<() -> Unit> {
        val sueltas = mutableListOf<() -> Unit>()
        // The elvis break ends the loop at the first empty poll.
        while (true) sueltas.add(pendientes.poll() ?: break)
        return sueltas
    }

    fun desconectar() {
        // This is set first so renewals already in flight stop at armarSocket's check.
        muerta = true
        armando = false
        vigilante?.cancel()
        vigilante = null
        pendientes.clear()
        soltarSocket()
        ambito.cancel()
    }

    /** Suelta el socket actual sin dar por muerta la señalización. */
    private fun soltarSocket() {
        soltandoAdrede = true
        try {
            // off() runs first, so events from the dropped socket no longer reach the handlers.
            socket?.off()
            socket?.disconnect()
            socket?.close()
        } catch (e: Exception) {
            Bitacora.d("Voz: al desconectar: ${e.message}")
        }
        socket = null
    }

    private fun primero(args: Array<out Any?>): JSONObject? = args.firstOrNull() as? JSONObject
}
