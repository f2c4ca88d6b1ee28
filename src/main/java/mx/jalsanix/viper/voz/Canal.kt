package mx.jalsanix.viper.voz

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import mx.jalsanix.viper.core.Bitacora
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * El canal de audio WebRTC de UNA llamada.
 *
 * La vía de audio se fija con `direction = SEND_RECV`, y el audio remoto se sube con
 * ganancia 2.0.
 *
 * Si llega una ruta ANTES que la descripción remota, se aparta para fijarla apenas se
 * acepte la descripción.
 */
class Canal(
    private val ctx: Context,
    private val iceJson: JSONArray?,
    private val iniciador: Boolean,
    private val oyente: Oyente,
) {

    /** Todo lo que el canal tiene que avisarle a la conexión. */
    interface Oyente {
        fun oferta(datos: JSONObject)
        fun respuesta(datos: JSONObject)
        fun ruta(datos: JSONObject)

        /** El audio ya viaja en los dos sentidos. */
        fun conectado()

        /** La conexión falló o se cerró. */
        fun perdido()

        /** La conexión se desconectó, pero todavía puede recuperarse. */
        fun inestable()

        /** El micrófono no se pudo abrir; [razon] dice por qué. */
        fun sinMicrofono(razon: String)
    }

    private var par: PeerConnection? = null

    /** La vía de audio (una sola). Se guarda para fijarle la dirección y la pista. */
    private var emisor: RtpTransceiver? = null

    /** La pista del micro. Su existencia ES "tengo voz propia para mandar". */
    private var pista: AudioTrack? = null
    private var fuente: AudioSource? = null
    private var hayDescripcionRemota = false
    private var renegociado = false
    private var cerrado = false
    private var yaConectado = false
    private val rutasEnEspera = mutableListOf<IceCandidate>()

    private val observador = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate?) {
            if (c == null) return
            oyente.ruta(
                JSONObject()
                    .put("candidate", c.sdp)
                    .put("sdpMid", c.sdpMid)
                    .put("sdpMLineIndex", c.sdpMLineIndex),
            )
        }

        override fun onTrack(transceiver: RtpTransceiver?) {
            // Llegada del audio remoto: se le sube la ganancia.
            Bitacora.i("Voz: audio remoto en camino")
            // onTrack and onAddTrack may report the same track. Both apply the same gain, so
            // whichever fires first is enough.
            subirLoQueLlega(transceiver?.receiver?.track())
        }

        override fun onAddTrack(receptor: RtpReceiver?, streams: Array<out MediaStream>?) {
            subirLoQueLlega(receptor?.track())
        }

        override fun onConnectionChange(estado: PeerConnection.PeerConnectionState?) {
            Bitacora.i("Voz: conexión → $estado")
            when (estado) {
                PeerConnection.PeerConnectionState.CONNECTED -> avisarConectado("conexión")
                PeerConnection.PeerConnectionState.FAILED,
                PeerConnection.PeerConnectionState.CLOSED -> oyente.perdido()
                // "Desconectado" a secas es recuperable: avisamos sin tirar la sesión.
                PeerConnection.PeerConnectionState.DISCONNECTED -> oyente.inestable()
                else -> {}
            }
        }

        override fun onIceConnectionChange(estado: PeerConnection.IceConnectionState?) {
            Bitacora.i("Voz: ICE → $estado")
            when (estado) {
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> avisarConectado("ICE")
                PeerConnection.IceConnectionState.FAILED -> oyente.perdido()
                // Cayó el ICE del audio: puede recuperarse solo.
                PeerConnection.IceConnectionState.DISCONNECTED -> oyente.inestable()
                else -> {}
            }
        }

        override fun onIceCandidatesRemoved(candidatos: Array<out IceCandidate>?) {}

        override fun onSignalingChange(estado: PeerConnection.SignalingState?) {
            Bitacora.d("Voz: señalización → $estado")
        }

        override fun onIceConnectionReceivingChange(recibiendo: Boolean) {}

        override fun onIceGatheringChange(estado: PeerConnection.IceGatheringState?) {
            Bitacora.d("Voz: recogiendo rutas → $estado")
        }

        override fun onAddStream(stream: MediaStream?) {}

        override fun onRemoveStream(stream: MediaStream?) {}

        @Suppress("EmptyFunctionBlock")
        override fun onDataChannel(canal: DataChannel?) {
            // No se usa canal de datos.
        }

        override fun onRenegotiationNeeded() {
            // Solo el que hizo la oferta inicial renegocia, y solo con la descripción
            // remota ya aceptada. El que contestó nunca inicia.
            if (iniciador && hayDescripcionRemota) ofertar()
        }
    }

    /**
     * Arma la conexión. Si [conMicro], abre el micrófono ahora (ver [abrirMicro]).
     * Cualquier falla se avisa como [Oyente.perdido].
     */
    fun montar(conMicro: Boolean) = try {
        montarDeVerdad(conMicro)
    } catch (throwable: Throwable) {
        Bitacora.e("Voz: no se pudo montar el canal", throwable)
        oyente.perdido()
    }

    private fun montarDeVerdad(conMicro: Boolean) {
        // If the factory cannot be created, no connection is built and the listener gets perdido.
        val fab = fabrica(ctx) ?: return oyente.perdido()
        val config = PeerConnection.RTCConfiguration(servidores()).apply {
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            keyType = PeerConnection.KeyType.ECDSA
        }
        Bitacora.i(
            "Voz: montando canal (${if (iniciador) "llamo" else "contesto"}, " +
                "micro=$conMicro, servidores=${config.iceServers.size})",
        )
        // An empty list is only logged. The connection is still created, but with no STUN or TURN
        // servers.
        if (config.iceServers.isEmpty()) {
            Bitacora.e("Voz: el servidor no mandó servidores de red (ni STUN ni TURN)")
        }
        // createPeerConnection can return null; that is treated the same as a factory failure.
        par = fab.createPeerConnection(config, observador) ?: run {
            Bitacora.e("Voz: WebRTC no pudo crear la conexión")
            return oyente.perdido()
        }

        // El que llama monta ya la vía de audio con SEND_RECV, con o sin micro.
        if (iniciador) {
            // Only the caller creates the audio transceiver here. On the answering side it comes
            // from the remote offer.
            emisor = par?.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV),
            )
        }

        // El micro se abre antes de ofertar.
        if (conMicro) abrirMicro()

        if (iniciador) ofertar()
    }

    /**
     * Abre el micrófono y lo engancha a la vía de audio si ya existe. La pista queda
     * APAGADA; se prende con [micro].
     *
     * @return si hay pista de micro.
     */
    @Suppress("TooGenericExceptionCaught")
    fun abrirMicro(): Boolean {
        // After cerrar this returns false. Once a track exists, later calls return true without
        // creating another.
        if (cerrado) return false
        if (pista != null) return true

        // Without the RECORD_AUDIO permission, nothing is created and the listener gets "permiso".
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            oyente.sinMicrofono("permiso")
            return false
        }
        return try {
            val factory = fabrica(ctx) ?: run { oyente.sinMicrofono("fallo"); return false }
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                // Filtro pasa-altas.
                mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
            }
            fuente = factory.createAudioSource(constraints)
            // The track starts disabled. Audio is sent only after micro(true).
            pista = factory.createAudioTrack("viper_micro", fuente).apply { setEnabled(false) }

            // 1) Si la vía ya existe, que mande la pista (sin renegociar). Si no está
            //    guardada, se busca entre los transceptores de la conexión.
            val via = emisor ?: emisorDeAudio()
            // On the answering side before an offer, there is no audio transceiver yet.
            // recibirOferta attaches the track once the offer creates it.
            if (via != null) {
                emisor = via
                mandarYRecibir(via)
                // The second argument is false, so the sender does not take ownership of the
                // track. cerrar disposes pista and fuente itself.
                via.sender.setTrack(pista, false)
            } else {
                Bitacora.d("Voz: micro abierto antes de la vía; se engancha al llegar la oferta")
            }

            // 2) Si la vía negociada no manda, se renegocia (ver [asegurarQueManda]).
            asegurarQueManda()

            Bitacora.i("Voz: micrófono listo — ${retrato()}")
            true
        } catch (throwable: Throwable) {
            // Se contiene acá: falla solo el micro, la llamada sigue.
            Bitacora.e("Voz: no se pudo abrir el micrófono", throwable)
            oyente.sinMicrofono("micro")
            false
        }
    }

    /** Prende o apaga la pista del micro, sin renegociar. Si la pista ya murió, no hace nada. */
    @Suppress("TooGenericExceptionCaught")
    fun micro(activo: Boolean) {
        // If the track was already disposed, the exception is swallowed and nothing changes.
        try { pista?.setEnabled(activo) } catch (e: Exception) { /* pista muerta */ }
    }

    fun hayMicro(): Boolean = pista != null

    /** Crea la oferta, la fija como descripción local y la manda. */
    @Suppress("EmptyFunctionBlock")
    private fun ofertar() {
        val p = par ?: return
        p.createOffer(
            object : ObsSdp() {
                override fun onCreateSuccess(sdp: SessionDescription) {
                    p.setLocalDescription(
                        object : ObsSdp() {
                            override fun onSetSuccess() {
                                Bitacora.i("Voz: oferta mandada")
                                // The offer is reported only after it is set as the local
                                // description. A failure at either step is only logged by ObsSdp.
                                oyente.oferta(aJson(sdp))
                            }
                        },
                        sdp,
                    )
                }
            },
            MediaConstraints(),
        )
    }

    /** Lado que contesta: llegó la oferta del otro — descripción remota, respuesta, mandar. */
    @Suppress("EmptyFunctionBlock")
    fun recibirOferta(datos: JSONObject?) {
        val p = par ?: return Bitacora.e("Voz: llegó la oferta sin conexión montada; se pierde")
        val sdp = deJson(datos) ?: return Bitacora.e("Voz: oferta ilegible")
        Bitacora.i("Voz: oferta recibida")
        p.setRemoteDescription(
            object : ObsSdp() {
                override fun onSetSuccess() {
                    // The flag is set before the answer exists. Candidates that arrive from here
                    // on are added directly, and the queued ones are released only after the local
                    // answer is set.
                    hayDescripcionRemota = true
                    // La vía de audio la creó la oferta: se guarda, se pone en SEND_RECV y
                    // se le engancha la pista del micro si ya está abierta.
                    val via = emisorDeAudio()
                    if (via != null) {
                        emisor = via
                        mandarYRecibir(via)
                        pista?.let { via.sender.setTrack(it, false) }
                    }
                    p.createAnswer(
                        object : ObsSdp() {
                            override fun onCreateSuccess(propia: SessionDescription) {
                                p.setLocalDescription(
                                    object : ObsSdp() {
                                        override fun onSetSuccess() {
                                            Bitacora.i("Voz: respuesta mandada — ${retrato()}")
                                            oyente.respuesta(aJson(propia))
                                            // Queued candidates are added only after the answer is
                                            // set locally.
                                            soltarRutasEnEspera()
                                        }
                                    },
                                    propia,
                                )
                            }
                        },
                        MediaConstraints(),
                    )
                }

                // A rejected offer ends the call through perdido. A failure while creating or
                // setting the answer is only logged.
                override fun onSetFailure(motivo: String?) {
                    Bitacora.e("Voz: oferta rechazada: $motivo")
                    oyente.perdido()
                }
            },
            sdp,
        )
    }

    /** Lado llamador: llegó la respuesta — se aplica y se sueltan las rutas apartadas. */
    fun recibirRespuesta(datos: JSONObject?) {
        val p = par ?: return Bitacora.e("Voz: llegó la respuesta sin conexión montada; se pierde")
        val sdp = deJson(datos) ?: return Bitacora.e("Voz: respuesta ilegible")
        Bitacora.i("Voz: respuesta recibida")
        p.setRemoteDescription(
            object : ObsSdp() {
                override fun onSetSuccess() {
                    hayDescripcionRemota = true
                    soltarRutasEnEspera()
                }

                override fun onSetFailure(motivo: String?) {
                    Bitacora.e("Voz: la respuesta no se pudo aplicar: $motivo")
                    oyente.perdido()
                }
            },
            sdp,
        )
    }

    /**
     * Ruta (candidato ICE) del otro lado. Si todavía no hay descripción remota, se aparta;
     * si no, se fija ya. Jamás revienta el canal de audio.
     */
    fun recibirRuta(datos: JSONObject?) {
        if (datos == null) return
        val c = IceCandidate(
            datos.optString("sdpMid"),
            datos.optInt("sdpMLineIndex", 0),
            datos.optString("candidate"),
        )
        // Candidates that arrive before a remote description are queued instead of added, because
        // WebRTC rejects a candidate until a remote description is set. They are added later by
        // soltarRutasEnEspera.
        synchronized(rutasEnEspera) { if (!hayDescripcionRemota) { rutasEnEspera.add(c); return } }
        try { par?.addIceCandidate(c) } catch (e: Exception) { /* ruta mala */ }
    }

    /** Fija, una por una y por separado, las rutas que se apartaron. */
    @Suppress("TooGenericExceptionCaught")
    internal fun soltarRutasEnEspera() {
        // The queue is copied and then cleared, so a candidate that fails or arrives during the
        // loop cannot be added twice.
        val pendientes = synchronized(rutasEnEspera) { rutasEnEspera.toList().also { rutasEnEspera.clear() } }
        for (c in pendientes) {
            try { par?.addIceCandidate(c) } catch (e: Exception) { /* una ruta mala no mata a las demás */ }
        }
    }

    /**
     * Si la vía de audio negociada no manda (ni SEND_RECV ni SEND_ONLY), la pone en
     * SEND_RECV y vuelve a ofertar. Solo una vez por canal (acotado por [renegociado]).
     * Si la dirección no se conoce todavía, no hace nada.
     */
    private fun asegurarQueManda() {
        val via = emisorDeAudio() ?: return
        if (renegociado) return
        val direccion =
            try { via.currentDirection } catch (e: Exception) { null } ?: return
        if (direccion == RtpTransceiver.RtpTransceiverDirection.SEND_RECV ||
            direccion == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
        ) return
        // The flag is set before ofertar, so even a failed renegotiation is never retried on this
        // channel.
        renegociado = true
        mandarYRecibir(via)
        ofertar()
    }

    /** Marca la vía como de ida y vuelta (SEND_RECV), por reflexión. */
    @Suppress("TooGenericExceptionCaught")
    private fun mandarYRecibir(via: RtpTransceiver) {
        try {
            // The direction is set through reflection, looked up by name. If the method is missing
            // or fails, this is only logged and the direction stays as it was.
            via.javaClass
                .getMethod("setDirection", RtpTransceiver.RtpTransceiverDirection::class.java)
                .invoke(via, RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
        } catch (exception: Exception) {
            // No debe impedir prender el micrófono — por eso se atrapa.
            Bitacora.d("Voz: no se pudo fijar la dirección de la vía: ${exception.message}")
        }
    }

    /** Encuentra la vía de audio entre los transceptores de la conexión. */
    private fun emisorDeAudio(): RtpTransceiver? =
        par?.transceivers?.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }

    /**
     * Sube la ganancia del audio remoto a [GANANCIA_REMOTA]. Si no es pista de audio, no
     * hace nada; si falla, solo lo anota.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun subirLoQueLlega(pista: MediaStreamTrack?) {
        // Only AudioTrack instances get the gain; anything else, or null, is ignored.
        val audioRemoto = pista as? AudioTrack ?: return
        try {
            // GANANCIA_REMOTA is 2.0, which is passed to setVolume as is.
            audioRemoto.setVolume(GANANCIA_REMOTA)
            Bitacora.i("Voz: ganancia del audio remoto en $GANANCIA_REMOTA")
        } catch (throwable: Throwable) {
            Bitacora.d("Voz: no se pudo subir el audio remoto: ${throwable.message}")
        }
    }

    /** Dispara `conectado` una sola vez sin importar quién habló primero (conexión o ICE). */
    private fun avisarConectado(porQuien: String) {
        // CONNECTED on the connection, and CONNECTED or COMPLETED on ICE, can all fire for one
        // call. This flag lets only the first of them reach the listener, and never after cerrar.
        if (yaConectado || cerrado) return
        yaConectado = true
        Bitacora.i("Voz: canal LISTO (por $porQuien; micrófono=${pista != null})")
        oyente.conectado()
    }

    /**
     * Retrato del estado del canal en una sola línea, para la bitácora. Solo lee, no muta
     * nada; lo que no se pueda leer sale como `null`.
     */
    @Suppress("TooGenericExceptionCaught")
    fun retrato(): String {
        return buildString {
            append("canal[")
            append(if (iniciador) "llamo" else "contesto")
            // Estado de la conexión entera.
            append(" red=")
            // runCatching lets this run even after close or dispose; any value that cannot be read
            // shows as null.
            append(runCatching { par?.connectionState() }.getOrNull())
            // Estado del ICE.
            append(" ice=")
            append(runCatching { par?.iceConnectionState() }.getOrNull())
            append(" remota=").append(hayDescripcionRemota)
            append(" micro=").append(pista != null)
            // La dirección de la vía de audio y si tiene pista puesta en el sender.
            append(" via=").append(runCatching { emisorDeAudio()?.currentDirection }.getOrNull())
            append(" pistaPuesta=").append(runCatching { emisorDeAudio()?.sender?.track() != null }.getOrNull())
            append(" rutasEnEspera=").append(rutasEnEspera.size)
            append("]")
        }
    }

    fun cerrar() {
        // A second call does nothing. The fields are set to null afterwards, so ofertar and the
        // recibir methods return early once the channel is closed.
        if (cerrado) return
        cerrado = true
        try { pista?.setEnabled(false) } catch (e: Exception) {}
        try { pista?.dispose() } catch (e: Exception) {}
        try { fuente?.dispose() } catch (e: Exception) {}
        // The connection is closed first and disposed second. Each step has its own try, so one
        // failure does not skip the rest.
        try { par?.close() } catch (e: Exception) {}
        try { par?.dispose() } catch (e: Exception) {}
        pista = null
        fuente = null
        par = null
        emisor = null
        rutasEnEspera.clear()
    }

    // ── Servidores ICE que llegan en JSON ──

    private fun servidores(): List<PeerConnection.IceServer> {
        val lista = mutableListOf<PeerConnection.IceServer>()
        val arr = iceJson ?: return lista
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            val urls = mutableListOf<String>()
            when (val u = s.opt("urls")) {
                is String -> urls.add(u)
                is JSONArray -> for (j in 0 until u.length()) urls.add(u.optString(j))
            }
            // URLs from "urls" (a string or an array) and from "url" are merged into one list for
            // the same server.
            s.optString("url").takeIf { it.isNotBlank() }?.let { urls.add(it) }
            // An entry without any URL is skipped, not sent to the builder.
            if (urls.isEmpty()) continue
            val b = PeerConnection.IceServer.builder(urls)
            val usuario = s.optString("username")
            // org.json's optString returns the text "null" for a JSON null, so that value counts
            // as absent, just like a blank one.
            if (usuario.isNotBlank() && usuario != "null") b.setUsername(usuario)
            val clave = s.optString("credential")
            if (clave.isNotBlank() && clave != "null") b.setPassword(clave)
            lista.add(b.createIceServer())
        }
        return lista
    }

    // ── SDP ↔ JSON ──

    private fun aJson(sdp: SessionDescription): JSONObject =
        JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description)

    private fun deJson(d: JSONObject?): SessionDescription? {
        if (d == null) return null
        val tipo = d.optString("type").takeIf { it.isNotBlank() } ?: return null
        val sdp = d.optString("sdp").takeIf { it.isNotBlank() } ?: return null
        return SessionDescription(SessionDescription.Type.fromCanonicalForm(tipo), sdp)
    }

    /** Observador de SDP que arranca todo en vacío y solo anota las fallas. */
    @Suppress("EmptyFunctionBlock")
    internal open class ObsSdp : SdpObserver {
        /**
         * Both successes do nothing and failures are only logged. Callers override just the step
         * they continue from.
         */
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(motivo: String?) = Bitacora.e("Voz: crear SDP: $motivo")
        override fun onSetFailure(motivo: String?) = Bitacora.e("Voz: fijar SDP: $motivo")
    }

    companion object {
        /** Cuánto sube el volumen del audio que ENTRA. */
        private const val GANANCIA_REMOTA = 2.0

        /** La fábrica de WebRTC, creada una sola vez por proceso. */
        @Volatile
        private var unica: PeerConnectionFactory? = null

        @Synchronized
        fun fabrica(ctx: Context): PeerConnectionFactory? {
            // A failed initialization is not cached, so the next call tries again. Because the
            // method is @Synchronized, only one caller at a time can initialize.
            unica?.let { return it }
            return runCatching {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(
                        ctx.applicationContext,
                    ).setFieldTrials("").createInitializationOptions(),
                )
                // Captura con la fuente VOICE_COMMUNICATION, con cancelador de eco y
                // supresor de ruido del hardware.
                val adm = JavaAudioDeviceModule.builder(ctx.applicationContext)
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .createAudioDeviceModule()
                PeerConnectionFactory.builder()
                    .setAudioDeviceModule(adm)
                    .createPeerConnectionFactory()
            }.onSuccess { unica = it }
                .getOrElse {
                    // Si WebRTC no se puede levantar, se devuelve null y la llamada sigue sin audio.
                    Bitacora.e("Voz: no se pudo levantar WebRTC en este teléfono", it)
                    null
                }
        }
    }
}
