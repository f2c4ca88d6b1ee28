package mx.jalsanix.viper.radio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.Diag
import mx.jalsanix.viper.core.Registro
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Radio nativa: escucha los canales de voz con su propio socket, fuera de la WebView,
 * para que las transmisiones suenen aunque la página de radio no esté abierta.
 *
 * Si la página de radio está viva y al frente, esta radio cede y no suena nada por acá.
 */
object RadioNativo {

    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val principal = Handler(Looper.getMainLooper())
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS).build()

    @Volatile private var socket: Socket? = null
    @Volatile private var activo = false
    @Volatile private var armando = false

    @Volatile private var ctx: Context? = null

    // Junto con paginaViva decide si la radio nativa le cede el audio a la página.
    @Volatile var enFrente: Boolean = false
    @Volatile var paginaViva: Boolean = false

    // Evita renovar el pase más de una vez cada ENTRE_RENOVACIONES_MS.
    @Volatile private var renovando = false
    @Volatile private var ultimaRenovacion = 0L
    private const val ENTRE_RENOVACIONES_MS = 30_000L

    private var token: String = ""

    @Volatile var conectado = false
        private set
    @Volatile private var recargando = false
    @Volatile private var canales: Map<Int, Canal> = emptyMap()

    // Id del usuario dueño del pase; lo que él mismo transmite se ignora.
    private var yo: Int = 0
    @Volatile private var habla: Habla? = null

    private class Canal(val id: Int, val nombre: String, val silenciado: Boolean)

    // Quién habla ahora, en qué canal, y si su audio debe sonar.
    private class Habla(val canal: Int, val de: Int, val sonar: Boolean)

    private fun tocaRenovar(): Boolean =
        ultimaRenovacion == 0L ||
            SystemClock.elapsedRealtime() - ultimaRenovacion >= ENTRE_RENOVACIONES_MS

    /** Arranca la radio nativa; si ya estaba activa, solo se asegura de que siga conectada. */
    @Synchronized
    fun iniciar(context: Context) {
        ctx = context.applicationContext

        if (activo) { asegurar(); return }

        activo = true
        Diag.evento("radio nativo: inicia")
        arrancar()
    }

    @Synchronized
    fun detener() {
        if (!activo) return
        activo = false
        Diag.evento("radio nativo: se detiene")
        soltarSocket()
        habla = null
        VozEntrante.fin(VozEntrante.NATIVO)
    }

    // Revisa el socket y lo rearma, reconecta o renueva el pase según haga falta.
    fun asegurar() {
        if (!activo) return
        val s = socket
        if (s == null) {
            if (!armando && !renovando && (Registro.sesion.jwt() != null || tocaRenovar())) {
                arrancar()
            }
            return
        }
        if (s.connected()) return

        val vigente = Registro.sesion.jwt()
        when {
            vigente == null -> renovarYRearmar()
            // El pase cambió: se arma un socket nuevo con el vigente.
            vigente != token -> armar(vigente)
            else -> runCatching { s.connect() }
        }
    }

    private fun arrancar() {
        if (armando) return
        armando = true
        ambito.launch {
            try {
                var jwt = Registro.sesion.jwt()
                if (jwt == null) {
                    ultimaRenovacion = SystemClock.elapsedRealtime()
                    jwt = runCatching { Registro.sesion.renovar() }.getOrNull()
                }
                if (jwt.isNullOrBlank()) {
                    Diag.evento("radio nativo: sin sesión todavía, se reintenta")
                    armando = false
                    reintentarLuego()
                    return@launch
                }
                armar(jwt)
            } catch (t: Throwable) {
                armando = false
                Bitacora.e("RadioNativo: no arrancó", t)
                reintentarLuego()
            }
        }
    }

    /** Vuelve a intentar arrancar en 30 segundos. */
    private fun reintentarLuego() {
        if (!activo) return
        principal.postDelayed({ if (activo && socket == null && !armando) arrancar() }, 30_000L)
    }

    @Synchronized
    private fun armar(t: String) {
        soltarSocket()
        if (!activo) { armando = false; return }
        token = t
        yo = idDelPase(t)

        val o = IO.Options.builder()
            .setPath(Config.vozPath)
            .setTransports(arrayOf(io.socket.engineio.client.transports.WebSocket.NAME, "polling"))
            .setAuth(mapOf("token" to t))

        .setReconnection(true)
        .setReconnectionDelay(1_000)
        .setReconnectionDelayMax(8_000)
        .setTimeout(10_000)
        .build()

        val s = IO.socket(Config.vozUrl, o)
        socket = s
        armando = false
        enganchar(s)
        s.connect()
    }

    private fun enganchar(s: Socket) {
        s.on(Socket.EVENT_CONNECT) {
            conectado = true
            ultimaRenovacion = 0L
            Diag.evento("radio nativo: conectado")
            recargarCanales()
        }

        s.on(Socket.EVENT_DISCONNECT) { args ->
            conectado = false
            Diag.evento("radio nativo: DESCONECTADO (${args.firstOrNull()})")
            habla = null
            VozEntrante.fin(VozEntrante.NATIVO)
        }

        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            conectado = false
            val causa = args.firstOrNull()?.toString().orEmpty()
            Diag.evento("radio nativo: error al conectar ($causa)")
            // Un error de autenticación pide renovar el pase.
            val caducado = causa.contains("token", true) || causa.contains("auth", true) ||
                causa.contains("unauthorized", true) || causa.contains("expired", true)
            if (caducado) renovarYRearmar()
        }

        s.on("radio:inicio") { args -> alInicio(args.firstOrNull() as? JSONObject ?: return@on) }
        s.on("radio:audio")  { args -> alAudio(args.firstOrNull() as? JSONObject ?: return@on) }
        s.on("radio:fin")    { args -> alFin(args.firstOrNull() as? JSONObject ?: return@on) }
        s.on("radio:alerta") { args -> alAlerta(args.firstOrNull() as? JSONObject ?: return@on) }

        // Cualquier cambio en los canales obliga a recargar la lista.
        for (ev in arrayOf("radio:nuevo", "radio:invitado", "radio:fuera", "radio:borrado",
                           "radio:miembros", "radio:canal")) {
            s.on(ev) { recargarCanales() }
        }
    }

    /** Descarta el pase rechazado, pide uno nuevo y rearma el socket con él. */
    @Synchronized
    private fun renovarYRearmar() {
        if (!activo || renovando || !tocaRenovar()) return
        renovando = true
        ultimaRenovacion = SystemClock.elapsedRealtime()
        val malo = token
        ambito.launch {
            try {
                Registro.sesion.descartar(malo)
                val nuevo = runCatching { Registro.sesion.renovar() }.getOrNull()
                if (!nuevo.isNullOrBlank() && nuevo != malo) {
                    armar(nuevo)
                } else {
                    soltarSocket()
                    reintentarLuego()
                }
            } finally {
                renovando = false
            }
        }
    }

    @Synchronized
    private fun soltarSocket() {
        val s = socket
        socket = null
        conectado = false
        runCatching { s?.off() }
        runCatching { s?.disconnect() }
        runCatching { s?.close() }
    }

    // Pide la lista de canales y entra a cada uno por el socket.
    private fun recargarCanales() {
        if (recargando) return
        recargando = true
        ambito.launch {
            try {
                val rq = Request.Builder()
                    .url("${Config.vozUrl.trimEnd('/')}/voz/radio/canales")
                    .header("Authorization", "Bearer $token")
                    .build()
                http.newCall(rq).execute().use { r ->
                    val j = JSONObject(r.body?.string().orEmpty())
                    if (!j.optBoolean("ok")) {
                        Diag.evento("radio nativo: la lista de canales dijo «" + j.optString("motivo") + "")
                    } else {
                        val arr = j.optJSONArray("canales")
                        val nuevo = HashMap<Int, Canal>()
                        for (i in 0 until (arr?.length() ?: 0)) {
                            val c = arr!!.getJSONObject(i)
                            val id = c.optInt("id")
                            if (id <= 0) continue
                            val sil = c.opt("silenciado")
                            nuevo[id] = Canal(
                                id, c.optString("nombre"),
                                silenciado = sil == true || (sil is Number && sil.toInt() != 0) || sil == "1")
                        }
                        canales = nuevo

                        val s = socket
                        if (s != null && s.connected()) {
                            for (id in nuevo.keys) s.emit("radio:entrar", JSONObject().put("canal", id))
                        }
                        Diag.evento("radio nativo: ${nuevo.size} canales")
                    }
                }
            } catch (t: Throwable) {
                Diag.evento("radio nativo: no se pudo leer la lista de canales: $t")
                principal.postDelayed({ if (activo && socket?.connected() == true) recargarCanales() }, 15_000L)
            } finally {
                recargando = false
            }
        }
    }

    // Lee el id de usuario del cuerpo del JWT; 0 si no se puede.
    private fun idDelPase(t: String): Int = runCatching {
        val partes = t.split('.')
        val bs = Base64.decode(partes[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        JSONObject(String(bs, Charsets.UTF_8)).optInt("id", 0)
    }.getOrDefault(0)

    // Nombre y apellido; si no hay, el nombre de usuario.
    private fun nombreDe(p: JSONObject?): String {
        if (p == null) return ""
        var n = "${p.optString("name", "")} ${p.optString("lastname", "")}".trim()
        if (n.isEmpty()) n = p.optString("username", "")
        return n
    }

    private fun alInicio(d: JSONObject) {
        val c = ctx ?: return
        val de = d.optJSONObject("de")?.optInt("id") ?: 0
        if (de == yo) return
        val canal = d.optInt("canal")
        habla = null

        if (enFrente && paginaViva) return

        val info = canales[canal] ?: return
        if (info.silenciado) return

        val privado = d.optBoolean("privado")
        val reunion = privado && ModoReunion.activo(c)
        habla = Habla(canal, de, sonar = !reunion)

        val nombre = nombreDe(d.optJSONObject("de"))
        Diag.evento("radio nativo: habla " + nombre + "" + info.nombre + "" +
            if (reunion) " (privado, modo reunión: sin sonido)" else "")

        // El aviso se muestra aun en modo reunión, solo que sin sonido.
        principal.post { AvisoRadio.mostrar(c, canal.toLong(), info.nombre, nombre, reunion) }
    }

    private fun alAudio(d: JSONObject) {
        val c = ctx ?: return
        if (enFrente && paginaViva) return

        val canal = d.optInt("canal")
        val de = d.optInt("de")
        if (de == yo) return

        // Si llega audio sin inicio previo, se da por empezada la transmisión.
        var h = habla
        if (h == null) {
            if (ModoReunion.activo(c)) return
            val info = canales[canal] ?: return
            if (info.silenciado) return
            h = Habla(canal, de, sonar = true)
            habla = h
        }
        if (!h.sonar || h.canal != canal || h.de != de) return

        val datos = d.opt("datos") as? ByteArray ?: return
        val pcm = AdpcmRx.decodificar(datos)
        if (pcm.isNotEmpty()) {
            VozEntrante.recibirPcm(c, AdpcmRx.aBytesConGanancia(pcm))
        }
    }

    private fun alFin(d: JSONObject) {
        val de = d.optInt("de")
        if (de == yo) return
        val h = habla ?: return
        if (h.canal != d.optInt("canal") || h.de != de) return
        habla = null
        VozEntrante.fin(VozEntrante.NATIVO)
    }

    private fun alAlerta(d: JSONObject) {
        val c = ctx ?: return
        if (enFrente && paginaViva) return

        val de = d.optJSONObject("de")?.optInt("id") ?: 0
        if (de == yo) return
        val canal = d.optInt("canal")
        val info = canales[canal]

        // Canal desconocido: la lista está vieja.
        if (info == null) recargarCanales()

        // Un canal silenciado solo deja pasar las alertas de pánico.
        if (info?.silenciado == true && !d.optBoolean("panico")) return

        val privado = d.optBoolean("privado")
        val nombre = nombreDe(d.optJSONObject("de"))
        val cn = info?.nombre ?: ""
        Diag.evento("radio nativo: alerta de " + nombre + "" + cn + "")
        principal.post { AvisoRadio.mostrarAlerta(c, canal.toLong(), cn, nombre, privado) }
    }
}
