package mx.jalsanix.viper.voz

import android.app.Application
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import mx.jalsanix.viper.core.Aviso
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.EstadoVoz
import mx.jalsanix.viper.core.MotivoVoz
import mx.jalsanix.viper.core.Par
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.core.Sesion
import mx.jalsanix.viper.core.Toque
import mx.jalsanix.viper.core.VozRadio
import mx.jalsanix.viper.core.VozUi
import mx.jalsanix.viper.push.ArranqueReceiver
import org.json.JSONArray
import org.json.JSONObject

/**
 * La voz de verdad: señalización, canal de audio y el botón de hablar.
 */
class VozReal(
    private val app: Application,
    private val sesion: Sesion
) : VozRadio {

    companion object {
        /** La instancia viva, o null. */
        @Volatile
        private var actual: VozReal? = null

        /** Tope para que el canal quede listo una vez montado. */
        private const val TOPE_MONTAJE_MS = 30_000L

        /** Un toque más viejo que esto ya no timbra: se guarda como perdida. */
        private const val TOQUE_RANCIO_MS = 120_000L

        /** Cuánto tiempo se deja timbrando sin contestar. */
        private const val CADUCA_ENTRANTE_MS = 60_000L

        /** La instancia viva o, si no la hay, la voz del Registro cuando es la real. */
        fun dame(): VozReal? {
            // Read once, because the volatile field may change between the check and the return.
            val viva = actual
            if (viva != null) return viva
            return Registro.voz as? VozReal
        }
    }

    private val _flujo = MutableStateFlow(VozUi())
    override val flujo: StateFlow<VozUi> = _flujo.asStateFlow()

    /**
     * State is changed inside posts to this handler; the signalling listeners post here before
     * touching it.
     */
    internal val principal = Handler(Looper.getMainLooper())

    /** El toque que está timbrando, mientras esté timbrando. */
    private var entrante: Toque? = null

    /** Ya se dijo que sí a esa voz. */
    private var contestado = false

    /** Para bajar las fotos fuera del hilo principal. */
    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var senal: Senalizacion? = null
    private var canal: Canal? = null

    /** Se crea al primer uso. */
    private var ptt: Ptt? = null

    /** La sesión del canal abierto, del lado servidor. */
    private var sesionVoz: String? = null

    /** La respuesta a "abrir", con el ICE para montar el canal cuando contesten. */
    private var iceGuardado: JSONObject? = null

    private var otro: Par? = null
    private var fase: EstadoVoz = EstadoVoz.APAGADO

    /**
     * At most one pending runnable per kind. Each is kept so it can be removed before a new one is
     * posted.
     */
    private var relojEspera: Runnable? = null
    private var relojAviso: Runnable? = null
    private var relojCaduca: Runnable? = null
    private var relojMontaje: Runnable? = null

    /** La presencia: decide cuándo se conecta y se suelta la señalización. */
    private val presencia = Presencia(app, sesion, object : Presencia.Radio {
        override fun conectarSenal() { conectarYActuar() }
        override fun rehacerSenal() = this@VozReal.rehacerSenal()
        override fun soltarSenal() = apagarSiSobra()
        override fun senalViva() = senal?.conectado() == true
        override fun timbrando() = hayEntranteSinContestar()
    })

    /**
     * Con quién es el chat abierto.
     *
     * Se guarda aparte del `otro` porque `otro` puede cambiar (canal entrante de alguien más).
     * Es lo que el botón usa para abrir canal con esa persona aunque no haya timbre de por medio.
     */
    private var parDelChat: Par? = null

    init {
        actual = this

        // La cuenta de telecomunicaciones se registra una vez, aquí.
        PuenteTelecom.registrarCuenta(app)

        ArranqueReceiver.habilitar(app)

        Bitacora.i("Voz: lista (pid=${android.os.Process.myPid()})")
    }

    private val oyenteSenal = object : Senalizacion.Oyente {
        override fun alConectar() {
            Bitacora.i("Voz: señalización conectada")
        }

        override fun alFallarAuth() {
            principal.post {
                // Con algo en curso se avisa y se cuelga; sin nada, la presencia espera el pase.
                val enUso = sesionVoz != null || entrante != null || fase != EstadoVoz.APAGADO
                if (enUso) {
                    avisar(MotivoVoz.SIN_SESION)
                    colgar(avisarAlServidor = false)
                    return@post
                }
                Bitacora.i("Voz: todavía no hay pase del chat; la presencia espera")
                presencia.sinPase()
                // Dropping it makes the next conectarSenal build a fresh Senalizacion.
                senal?.desconectar()
                senal = null
            }
        }

        override fun alDisponible(quien: JSONObject) {
            principal.post {
                // A missing or non-positive id is ignored.
                val id = quien.optLong("id", 0)
                if (id <= 0) return@post
                ptt?.chirpEntrada()
                // Si era a quien se esperaba y ya se había dicho que sí, se pide el canal.
                if (otro?.id == id && sesionVoz == null && contestado) {
                    pedirAbrirCanal(id)
                }
            }
        }

        override fun alTimbre(d: JSONObject) {
            principal.post {
                val de = d.optJSONObject("de") ?: return@post
                val id = de.optLong("id")
                val nombre = nombreDe(de)
                // optString turns a JSON null into the text "null", so that text counts as no
                // avatar.
                val avatar = de.optString("avatar").takeIf { it.isNotBlank() && it != "null" }
                val quien = Par(id, nombre, avatar)

                // Sin sesión no hay canal que contestar.
                val sesionEntrante = d.optString("sesion").takeIf { it.isNotBlank() } ?: return@post

                // Ya hay canal listo con esta persona: el timbre es el eco de esa misma sesión.
                if (
                    sesionVoz != null
                    && fase == EstadoVoz.LISTO
                    && otro?.id == id
                ) return@post

                // Ya se le había dicho que sí a esta persona antes de que llegara el timbre.
                val yaDijoQueSi = contestado && entrante?.de == id
                if (sesionVoz != null) {
                    // Había otro canal: se cierra, avisando al servidor. La limpieza va en cola: el
                    // timbre se atiende detrás de ella para que no lo borre.
                    colgar(avisarAlServidor = true)
                    principal.post { if (yaDijoQueSi) aceptarTimbre(sesionEntrante, quien) else alTimbre(d) }
                    return@post
                }
                otro = quien
                if (yaDijoQueSi) {
                    // No hay nada que timbrar: se arma el canal con esta misma sesión.
                    entrante = null
                    aceptarTimbre(sesionEntrante, quien)
                    return@post
                }
                val nuevo = Toque(
                    de = id,
                    nombre = nombre,
                    avatar = avatar,
                    canal = sesionEntrante,
                    ts = System.currentTimeMillis()
                )
                entrante = nuevo
                contestado = false
                fase = EstadoVoz.LLAMANDO

                NotificacionLlamada.entrante(app, nuevo)
                PuenteTelecom.entrante(app, nuevo)
                programarCaducidad(nuevo)

                // silencioso only mutes the chirp; the notification and telecom still ring.
                if (!d.optBoolean("silencioso", false)) ptt?.chirpEntrada()
                pintar()

                // La foto se pone cuando llega, si sigue siendo el mismo toque.
                ambito.launch {
                    val cara = Retratos.bajar(app, avatar) ?: return@launch
                    principal.post {
                        if (entrante?.de == id) NotificacionLlamada.entrante(app, nuevo, cara)
                    }
                }
            }
        }

        override fun alContestada(d: JSONObject) {
            principal.post {
                // Solo cuenta si es de la sesión propia.
                if (d.optString("sesion") != sesionVoz) return@post

                fase = EstadoVoz.CONECTANDO
                pintar()
                // If the phase is still CONECTANDO after 20 s, the wait hangs up and reports RED.
                esperarHasta(20)
                // This side asked for the channel, so it initiates with the ICE saved from the
                // abrir response.
                armar(iceGuardado?.optJSONArray("ice"), iniciador = true, conMicro = true)
            }
        }

        override fun alSenal(d: JSONObject) {
            principal.post {
                // Solo la señal de la sesión propia, y solo si hay canal.
                val propia: String? = sesionVoz
                val delMismo: Boolean = d.optString("sesion").equals(propia)
                if (propia == null || !delMismo) return@post

                val remoto = canal ?: return@post
                when (d.optString("tipo")) {
                    "oferta" -> remoto.recibirOferta(d.optJSONObject("datos"))
                    "respuesta" -> remoto.recibirRespuesta(d.optJSONObject("datos"))
                    "ruta" -> remoto.recibirRuta(d.optJSONObject("datos"))
                }
            }
        }

        override fun alPiso(d: JSONObject) {
            principal.post {
                // El piso es por canal: una sesión ajena no lo mueve.
                val propia: String? = sesionVoz
                val delMismo: Boolean = d.optString("sesion").equals(propia)
                if (propia == null || !delMismo) return@post
                // A missing libre counts as free.
                ptt?.alPiso(d.optBoolean("libre", true))
                pintar()
            }
        }

        override fun alCerrado(d: JSONObject) {
            principal.post {
                val cerrada: String = d.optString("sesion").takeUnless { it.isBlank() } ?: return@post

                // Un toque entrante que todavía no contestamos: se retira.
                if (!contestado && entrante?.canal == cerrada) {
                    Bitacora.i("Voz: colgaron antes de que contestáramos")
                    // Passing 0 makes retirarEntrante accept whoever is ringing.
                    retirarEntrante(entrante?.de ?: 0L)
                    return@post
                }

                // Solo se cierra lo propio.
                if (sesionVoz == null || cerrada != sesionVoz) return@post
                colgar(avisarAlServidor = false)
            }
        }
    }

    private val oyenteCanal = object : Canal.Oyente {
        override fun ruta(datos: JSONObject) {
            // Candidates, offers and answers are dropped while there is no session id to tag them
            // with.
            val s: String = sesionVoz ?: return
            senal?.let { it.senal(s, "ruta", datos) }
        }

        override fun oferta(datos: JSONObject) {
            val s: String = sesionVoz ?: return
            senal?.let { it.senal(s, "oferta", datos) }
        }

        override fun respuesta(datos: JSONObject) {
            val s: String = sesionVoz ?: return
            senal?.let { it.senal(s, "respuesta", datos) }
        }

        override fun conectado() {
            principal.post {
                dejarDeEsperar()
                quitarTopeDeMontaje()
                fase = EstadoVoz.LISTO
                entrante = null
                pintar()
                ptt?.alQuedarListo()
                NotificacionLlamada.quitarEntrante(app)
                CanalService.enCurso(app, otro?.nombre.orEmpty(), false)
            }
        }

        override fun inestable() {
            principal.post {
                fase = EstadoVoz.CONECTANDO
                pintar()
                // The channel gets 12 s to report conectado, which clears this wait; otherwise it
                // hangs up with RED.
                esperarHasta(12)
            }
        }

        override fun perdido() {
            principal.post {
                avisar(MotivoVoz.RED)
                colgar(avisarAlServidor = true)
            }
        }

        // Only warns; the call goes on, able to listen but not talk.
        override fun sinMicrofono(razon: String) {
            principal.post {
                Bitacora.e("Voz: sin micrófono ($razon): este teléfono puede escuchar pero no hablar")
                val motivo = when (razon) {
                    "permiso" -> MotivoVoz.SIN_PERMISO_MICRO
                    "sin_micro" -> MotivoVoz.SIN_MICRO
                    else -> MotivoVoz.MICRO_FALLO
                }
                avisar(motivo)
            }
        }
    }

    private val oyentePtt = object : Ptt.Oyente {
        // With no channel, the answer comes at once on the calling thread. Otherwise it comes on
        // the main thread after the server replies.
        override fun pedirPalabra(alResponder: (Boolean, String?) -> Unit) {
            val s = sesionVoz
            val sen = senal
            if (s == null || sen == null) {
                // Sin canal no hay palabra que pedir.
                alResponder(false, "sin_canal")
                return
            }
            sen.piso(s, true) { ok, d ->
                principal.post {
                    if (!ok) {
                        Bitacora.i("Voz: no se dio la palabra — motivo=${d?.optString("motivo")}")
                    }
                    alResponder(ok, d?.optString("motivo"))
                }
            }
        }

        override fun soltarPalabra() {
            val s = sesionVoz ?: return
            senal?.piso(s, false) { _, _ -> }
        }

        /** Abre canal desde el botón con el otro o con el del chat, si todavía no hay uno. */
        override fun abrirCanalSiHaceFalta() {
            // The current peer wins over the chat's peer.
            val quien = otro ?: parDelChat ?: return
            if (sesionVoz != null) return
            otro = quien
            // Marks the outgoing intent, so alDisponible asks for the channel once that person
            // becomes available.
            contestado = true
            fase = EstadoVoz.LLAMANDO
            pintar()
            Bitacora.i("Voz: abrir canal desde el botón con ${quien.id}")
            CanalService.arrancar(app, quien.nombre)
            PuenteTelecom.saliente(app, quien.id, quien.nombre)

            conectarYActuar {
                pedirAbrirCanal(quien.id)
            }
        }

        override fun cambio() {
            // El botón cambió de cara: que el widget sepa.
            pintar()
            val p = ptt ?: return
            if (sesionVoz != null) {
                CanalService.enCurso(app, otro?.nombre.orEmpty(), p.hablando())
                if (p.hablando()) CanalService.hayActividad()
            }
        }

        /** Colgar desde el botón avisa al servidor. */
        override fun colgarDesdeBoton() {
            colgar(avisarAlServidor = true)
        }
    }

    /**
     * Property initializers and init blocks run top to bottom. Only from here on do oyenteSenal,
     * oyenteCanal and oyentePtt exist, and Presencia callbacks reach conectarYActuar, which passes
     * oyenteSenal.
     */
    init {
        // Ya con los oyentes creados.
        presencia.instalar()
    }

    override fun estado(): EstadoVoz = fase

    /** Conecta la señalización y, cuando está arriba, corre lo pedido. */
    private fun conectarYActuar(alEstarListo: (() -> Unit)? = null) {
        val puesto = senal
        if (puesto != null && puesto.conectado()) {
            alEstarListo?.invoke()
            return
        }
        // One Senalizacion is reused. A new one is built only when there is none; otherwise the
        // callback goes to the existing one.
        if (puesto == null) {
            val nueva = Senalizacion(sesion, oyenteSenal)
            nueva.conectar(alEstarListo)
            senal = nueva
        } else {
            puesto.conectar(alEstarListo)
        }
    }

    /**
     * Rehace la señalización, solo si no hay llamada ni timbre.
     *
     * Lo que esperaba a la vieja pasa a la nueva.
     */
    private fun rehacerSenal(): Boolean {
        // Returns false while a call or ring exists, so the old connection is kept.
        if (sesionVoz != null || entrante != null) return false
        val vieja = senal
        // Callbacks pending on the old connection move to the new one; with none, it does a plain
        // connect.
        val rescate = vieja?.soltarPendientes().orEmpty()
        vieja?.desconectar()
        val nueva = Senalizacion(sesion, oyenteSenal).also { senal = it }
        if (rescate.isEmpty()) nueva.conectar() else rescate.forEach { nueva.conectar(it) }
        return true
    }

    private fun pedirAbrirCanal(con: Long) {
        val s = senal ?: return
        // An existing session blocks a second open request.
        if (sesionVoz != null) return
        fase = EstadoVoz.LLAMANDO
        pintar()
        Bitacora.i("Voz: se pide abrir canal con $con")
        s.abrir(con) { ok, d ->
            principal.post {
                Bitacora.i("Voz: respuesta a abrir: ok=$ok motivo=${d?.optString("motivo")}")
                if (ok && d != null) {
                    // A blank session becomes null even when ok is true; the saved response and
                    // the 63 s wait are still set.
                    sesionVoz = d.optString("sesion").takeUnless { it.isBlank() }
                    // Se guarda para montar el canal cuando contesten.
                    iceGuardado = d
                    // The caller waits up to 63 s in LLAMANDO. alContestada then moves to
                    // CONECTANDO with its own 20 s wait.
                    esperarHasta(63)
                    return@post
                }
                // No estaba disponible: se le manda el aviso en vez de rendirse.
                if (d?.optString("motivo") == "no_disponible") {
                    tocarElHombro(con)
                    return@post
                }
                fase = EstadoVoz.APAGADO
                pintar()
                // espera is the seconds passed to the aviso; a missing value gives 0.
                avisar(MotivoVoz.deServidor(d?.optString("motivo")), d?.optInt("espera", 0) ?: 0)
                CanalService.detener(app); PuenteTelecom.colgada()
                apagarSiSobra()
            }
        }
    }

    /** El que iba a recoger no estaba a la vista: se le manda el aviso y se espera. */
    private fun tocarElHombro(a: Long) {
        val s = senal ?: return
        Bitacora.i("Voz: no estaba a la vista; se le manda el aviso a $a")
        fase = EstadoVoz.LLAMANDO
        pintar()
        s.tocar(a) { ok, d ->
            principal.post {
                val por = d?.optString("motivo")
                when {
                    ok -> {
                        // Entregado: se espera a que se aparezca.
                        avisar(MotivoVoz.AVISO_ENVIADO)
                        // Waits 90 s in LLAMANDO for the person to appear; alDisponible then asks
                        // for the channel.
                        esperarHasta(90)
                    }
                    // Se apareció justo ahora: se pide el canal.
                    por == "ya_disponible" -> pedirAbrirCanal(a)
                    else -> {
                        fase = EstadoVoz.APAGADO
                        pintar()
                        avisar(MotivoVoz.deServidor(por), d?.optInt("espera", 0) ?: 0)
                        CanalService.detener(app); PuenteTelecom.colgada()
                        apagarSiSobra()
                    }
                }
            }
        }
    }

    /** Arma el canal de audio y lo enlaza con el botón. */
    private fun armar(ice: JSONArray?, iniciador: Boolean, conMicro: Boolean) {
        Bitacora.i("Voz: montando audio (iniciador=$iniciador micro=$conMicro)")
        // The previous channel is closed before its replacement is built.
        canal?.cerrar()
        val c = Canal(app, ice, iniciador, oyenteCanal)
        canal = c
        val p = asegurarPtt()
        p.enlazar(c)
        p.entrarEnLlamada(PuenteTelecom.hayConexion())
        // Armed before montar so the 30 s limit also covers the mount itself.
        toparMontaje()
        c.montar(conMicro)
    }

    /** Si el canal no queda listo a tiempo, se cuelga. */
    private fun toparMontaje() {
        quitarTopeDeMontaje()
        val r = Runnable {
            // A hang-up in between clears the session, which makes this run a no-op.
            if (fase != EstadoVoz.LISTO && sesionVoz != null) {
                Bitacora.e("Voz: el canal no llegó a estar listo — ${canal?.retrato() ?: "sin canal"}")
                colgar(avisarAlServidor = true)
                // The aviso is set at once. The posted colgar repaints later, but pintar keeps the
                // current aviso, so the message survives.
                avisar(MotivoVoz.RED)
            }
        }
        relojMontaje = r
        principal.postDelayed(r, TOPE_MONTAJE_MS)
    }

    private fun quitarTopeDeMontaje() {
        relojMontaje?.let { principal.removeCallbacks(it) }
        relojMontaje = null
    }

    private fun asegurarPtt(): Ptt {
        var it = ptt
        if (it == null) {
            it = Ptt(app, oyentePtt)
            ptt = it
        }
        return it
    }

    // --- hacia adentro ---

    fun prepararMicrofono() {
        canal?.abrirMicro()
    }

    /** Llegó el toque: timbra, salvo que sea viejo o de alguien con canal listo. */
    override fun alRecibirToque(toque: Toque) {
        // Un toque viejo no timbra: se guarda como perdida.
        val edadMs: Long = System.currentTimeMillis() - toque.ts
        if (edadMs > TOQUE_RANCIO_MS) {
            Bitacora.i("Toque viejo (${edadMs / 1000}s): se guarda como perdida")
            NotificacionLlamada.perdida(app, toque)
            return
        }

        // Ya hay canal listo con esa persona: se ignora.
        if (sesionVoz != null && otro?.id == toque.de && fase == EstadoVoz.LISTO) {
            Bitacora.i("Toque de alguien con canal abierto: se ignora")
            return
        }

        entrante = toque
        otro = Par(toque.de, toque.nombre, toque.avatar)
        contestado = false
        fase = EstadoVoz.LLAMANDO

        NotificacionLlamada.entrante(app, toque)
        PuenteTelecom.entrante(app, toque)
        programarCaducidad(toque)
        pintar()

        // La foto se pone cuando llega, si sigue siendo el mismo toque.
        ambito.launch {
            val cara = Retratos.bajar(app, toque.avatar) ?: return@launch
            principal.post {
                if (entrante?.de == toque.de) NotificacionLlamada.entrante(app, toque, cara)
            }
        }
    }

    /** Abre canal con ese id, con el par ya conocido si lo hay. */
    override fun abrirCanal(conJalsanixId: Long) {
        if (conJalsanixId <= 0) return
        abrirCanalCon(
            parDelChat?.takeIf { it.id == conJalsanixId }
                ?: otro?.takeIf { it.id == conJalsanixId }
                ?: Par(conJalsanixId, "", null)
        )
    }

    /** Abre canal con el par, salvo que ya haya canal con él o uno en camino. */
    override fun abrirCanalCon(par: Par) {
        if (par.id <= 0) return
        principal.post {
            // A channel with that person already exists, or one is being placed, so nothing is
            // done. A live channel with someone else is closed first, and the open comes after it.
            if (sesionVoz != null && otro?.id == par.id) return@post
            if (fase == EstadoVoz.LLAMANDO || fase == EstadoVoz.CONECTANDO) return@post
            if (sesionVoz != null) { colgar(avisarAlServidor = true); abrirCanalCon(par); return@post }

            otro = par
            contestado = true
            fase = EstadoVoz.LLAMANDO
            pintar()

            CanalService.arrancar(app, par.nombre)
            asegurarPtt().chirpLlamando()
            PuenteTelecom.saliente(app, par.id, par.nombre)
            mostrarPantallaDeLlamada()

            conectarYActuar { pedirAbrirCanal(par.id) }
        }
    }

    override fun apretar() {
        asegurarPtt().apretar()
    }

    override fun soltar() {
        ptt?.soltar()
    }

    override fun colgar() = colgar(avisarAlServidor = true)

    /** La pantalla avisa de qué chat es. */
    override fun contexto(par: Par?) {
        principal.post {
            // Si cambiaste de chat con un canal vivo con otra persona, se cuelga.
            val s: String? = sesionVoz
            // mismo needs a known chat pair. Example: with a channel to 5, switching the chat to 7
            // hangs up, while switching to 5 keeps the call.
            val mismo = parDelChat?.id != null && par?.id == parDelChat?.id
            if (s != null && !mismo && par?.id != otro?.id) {
                colgar(avisarAlServidor = true)
            }
            parDelChat = par
            // Sin canal propio en curso, el botón habla con quien tienes al frente.
            if (sesionVoz == null && entrante == null) {
                otro = par
                pintar()
            }
        }
    }

    /**
     * The handler runs posts in order, so the cleanup queued by colgar finishes before the
     * signalling and the Ptt are released here.
     */
    override fun apagar() {
        presencia.desmontar()
        colgar(avisarAlServidor = false)
        principal.post {
            senal?.desconectar()
            senal = null
            ptt?.soltarRecursos()
            ptt = null
            // Compared by identity, so a newer instance that already took the slot is not cleared.
            if (actual === this) actual = null
        }
    }

    // --- llamada entrante ---

    /** Contestar el toque que está timbrando. */
    fun contestar() {
        val toque = entrante ?: return
        // A second answer while one is in progress does nothing.
        if (contestado) return
        contestado = true
        cancelarCaducidad()
        NotificacionLlamada.quitarEntrante(app)
        PuenteTelecom.contestada()

        fase = EstadoVoz.CONECTANDO
        pintar()
        CanalService.arrancar(app, toque.nombre)
        asegurarPtt()
        mostrarPantallaDeLlamada(Par(toque.de, toque.nombre, toque.avatar))

        // Si el timbre trae sesión se acepta directo; si no, se pide el canal.
        val sesionDelTimbre = toque.canal.takeIf { it.isNotBlank() }
        if (sesionDelTimbre != null) {
            entrante = null
            aceptarTimbre(sesionDelTimbre, otro ?: Par(toque.de, toque.nombre, toque.avatar))
            return
        }

        conectarYActuar {
            // Se espera un poco antes de pedir el canal.
            principal.postDelayed({
                // Si ya hay canal o se dejó de contestar, no se pide otro.
                if (sesionVoz == null && contestado) {
                    pedirAbrirCanal(toque.de)
                }
            }, 600)
        }
    }

    /** Acepta un timbre que trae sesión de canal. */
    private fun aceptarTimbre(sesion: String, quien: Par) {
        sesionVoz = sesion
        otro = quien
        contestado = true
        fase = EstadoVoz.CONECTANDO
        pintar()
        esperarHasta(20)

        CanalService.arrancar(app, quien.nombre)
        asegurarPtt()
        mostrarPantallaDeLlamada(quien)

        // Without signalling nothing is sent. The phase stays CONECTANDO and the 20 s wait above
        // hangs up.
        senal?.let { s ->
            s.contestar(sesion) { ok, d ->
                principal.post {
                    if (!ok) {
                        colgar(avisarAlServidor = false)
                        return@post
                    }
                    // The answering side does not initiate and takes its ICE from the contestar
                    // response.
                    armar(d?.optJSONArray("ice"), iniciador = false, conMicro = true)
                }
            }
        }
    }

    /** Rechazar: se le contesta que no al que llamó y se quita el timbre. */
    fun rechazar() {
        cancelarCaducidad()
        // Captured before entrante is cleared, so a ring with a session gets an explicit no.
        val sesionDelTimbre = entrante?.canal?.takeIf { it.isNotBlank() }
        entrante = null
        contestado = false
        NotificacionLlamada.quitarEntrante(app)
        PuenteTelecom.rechazada()
        fase = EstadoVoz.APAGADO
        pintar()

        if (sesionDelTimbre != null) senal?.contestar(sesionDelTimbre, false) { _, _ -> }
        presencia.revisar()
    }

    /** Quita el toque entrante sin contestar y lo deja como perdida. */
    fun retirarEntrante(de: Long) {
        val t = entrante ?: return
        // A de of 0 matches any ringing toque; any other id must be the caller's.
        if (de != 0L && t.de != de) return
        cancelarCaducidad()
        entrante = null
        NotificacionLlamada.quitarEntrante(app)
        NotificacionLlamada.perdida(app, t)
        PuenteTelecom.rechazada()
        // With a live session, the phase belongs to that channel and is left alone.
        if (sesionVoz == null) { fase = EstadoVoz.APAGADO; pintar() }
        presencia.revisar()
    }

    fun toqueEntrante(): Toque? = entrante

    /** ¿Hay un toque en curso esperando respuesta? */
    fun hayEntranteSinContestar(): Boolean = entrante != null && !contestado

    /** Si nadie contesta a tiempo, el toque se da por perdido. */
    private fun programarCaducidad(toque: Toque) {
        cancelarCaducidad()
        relojCaduca = Runnable {
            // ¿Sigue sin contestar y es el mismo toque? Entonces nadie lo atendió.
            if (contestado) return@Runnable
            val vigente = entrante
            if (vigente == null || vigente.de != toque.de) return@Runnable
            entrante = null
            NotificacionLlamada.quitarEntrante(app)
            NotificacionLlamada.perdida(app, toque)
            PuenteTelecom.rechazada()
            fase = EstadoVoz.APAGADO
            pintar()
            // Si el timbre traía sesión, se le contesta que no.
            val sesionDelTimbre = toque.canal.takeIf { it.isNotBlank() }
            if (sesionDelTimbre != null) senal?.contestar(sesionDelTimbre, false) { _, _ -> }
            presencia.revisar()
        }.also { principal.postDelayed(it, CADUCA_ENTRANTE_MS) }
    }

    private fun cancelarCaducidad() {
        relojCaduca?.let { principal.removeCallbacks(it) }
        relojCaduca = null
    }

    // --- hacia afuera ---

    fun colgar(avisarAlServidor: Boolean) {
        // All of the cleanup is posted to the main looper. A caller already on the main thread
        // keeps seeing the old session, peer and phase until its own block returns, and only then
        // are they reset.
        principal.post {
            dejarDeEsperar()
            quitarTopeDeMontaje()
            cancelarCaducidad()

            val se = sesionVoz
            // The server is told before the local audio is torn down; with avisarAlServidor false
            // it is not told at all.
            if (se != null && avisarAlServidor) senal?.cerrar(se)

            ptt?.salirDeLlamada()
            canal?.cerrar(); canal = null
            sesionVoz = null; iceGuardado = null
            entrante = null; contestado = false
            // The button goes back to the chat's peer.
            fase = EstadoVoz.APAGADO; otro = parDelChat; pintar()

            NotificacionLlamada.quitarEntrante(app)
            CanalService.detener(app)
            PuenteTelecom.colgada()
            LlamadaActivity.cerrarSiEstaAbierta()
            apagarSiSobra()
            presencia.revisar()
        }
    }

    /** Si no queda llamada ni timbre pendiente, se suelta la señalización. */
    private fun apagarSiSobra() {
        // Si hay llamada o toque, nos quedamos con la señalización.
        if (sesionVoz != null || entrante != null) return

        // Hay un canal en camino: no se suelta.
        if (fase != EstadoVoz.APAGADO) {
            Bitacora.i("Voz: no se suelta el socket, hay un canal en camino ($fase)")
            return
        }

        // Con el chat al frente tampoco.
        if (presencia.alFrente) return

        senal?.desconectar()
        senal = null
    }

    /** Si la fase no cambia en ese tiempo, se cuelga y se avisa. */
    private fun esperarHasta(segundos: Int) {
        dejarDeEsperar()
        // The timer only hangs up if nothing moved the phase. Example: after esperarHasta(63) in
        // LLAMANDO, a move to CONECTANDO or LISTO makes the run a no-op. If LLAMANDO lasts 63 s,
        // it hangs up with SIN_RESPUESTA.
        val faseAlPedir = fase
        relojEspera = Runnable {
            if (fase != faseAlPedir) return@Runnable
            Bitacora.e("Voz: se acabó la espera en $faseAlPedir — ${canal?.retrato() ?: "sin canal"}")
            colgar(avisarAlServidor = true)
            // Only a wait that began in LLAMANDO means nobody answered; any other phase is
            // reported as a network failure.
            avisar(if (faseAlPedir == EstadoVoz.LLAMANDO) MotivoVoz.SIN_RESPUESTA else MotivoVoz.RED)
        }
        principal.postDelayed(relojEspera!!, segundos * 1000L)
    }

    private fun dejarDeEsperar() {
        relojEspera?.let { principal.removeCallbacks(it) }
        relojEspera = null
    }

    fun hablando(): Boolean = ptt?.hablando() == true

    fun nombreDelOtro(): String = otro?.nombre.orEmpty()

    /** Una tecla de la pantalla, para el botón de hablar. */
    fun tecla(codigo: Int, accion: Int): Boolean = ptt?.teclaDePantalla(codigo, accion) == true

    /** El boton del altavoz de la pantalla de llamada. */
    fun altavoz(encendido: Boolean) {
        ptt?.altavoz(encendido)
        PuenteTelecom.altavoz(encendido)
        pintar()
    }

    fun altavozEncendido(): Boolean = ptt?.altavozEncendido() == true

    fun alCambiarRutaDeAudio(porAltavoz: Boolean, porBluetooth: Boolean) {
        ptt?.anotarRuta(porAltavoz)
        Bitacora.d("Voz: ruta de audio altavoz=$porAltavoz bluetooth=$porBluetooth")
        pintar()
    }

    // --- ayudante ---

    private fun nombreDe(p: JSONObject): String {
        // Same "null" filter as for the avatar. Example: name "A" with lastname null gives "A". If
        // both are blank it falls back to username, and to "" if that is missing or "null".
        val partes = listOf(p.optString("name"), p.optString("lastname"))
            .filter { it.isNotBlank() && it != "null" }
        return partes.joinToString(" ").trim()
            .ifEmpty { p.optString("username").takeIf { it != "null" }.orEmpty() }
    }

    private fun avisar(motivo: MotivoVoz, segundos: Int = 0) {
        // Each new aviso restarts the 3.5 s clear timer, so the latest one always gets its full
        // time.
        _flujo.value = _flujo.value.copy(aviso = Aviso(motivo, segundos))
        relojAviso?.let { principal.removeCallbacks(it) }
        relojAviso = Runnable { _flujo.value = _flujo.value.copy(aviso = null) }
        principal.postDelayed(relojAviso!!, 3500L)
    }

    /**
     * Rebuilt from the fields on every call; only aviso is carried over from the previous value.
     */
    private fun pintar() {
        val p = ptt
        _flujo.value = VozUi(
            fase = fase,
            hablando = p?.hablando() == true,
            ajeno = p?.ajeno() == true,
            par = otro,
            aviso = _flujo.value.aviso
        )
    }

    private fun mostrarPantallaDeLlamada(quienEs: Par? = null) {
        if (LlamadaActivity.visible) return
        val quien: Par = quienEs ?: otro ?: return
        // A failure to open the screen is only logged; the call goes on.
        try {
            LlamadaActivity.abrir(
                app, LlamadaActivity.ACCION_CANAL,
                quien.id, quien.nombre, quien.avatar
            )
        } catch (e: Exception) {
            Bitacora.e("Voz: no se pudo abrir la pantalla de llamada: ${e.message}")
        }
    }
}
