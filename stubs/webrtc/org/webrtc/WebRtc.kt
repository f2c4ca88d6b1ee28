/*
 * Stand-in for org.webrtc (Google's WebRTC for Android), whose native library can't load on the
 * JVM: plain Kotlin with only the members voz/Canal.kt calls. A connection makes and takes session
 * descriptions (offer/answer, one audio line), gathers one host route once its local description
 * is set, and reports itself connected once both its local and remote descriptions are set. No
 * audio moves. Callbacks arrive on one signalling thread, as the real ones do.
 */
package org.webrtc

import android.content.Context
import java.util.concurrent.Executors
import org.webrtc.audio.AudioDeviceModule

/** El hilo de señalización: ahí llegan todos los avisos, como en la biblioteca real. */
private val hiloSenal = Executors.newSingleThreadExecutor { r -> Thread(r, "webrtc-senal").apply { isDaemon = true } }

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            @JvmStatic fun fromCanonicalForm(canonical: String): Type = valueOf(canonical.uppercase())
        }
    }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField val mandatory: MutableList<KeyValuePair> = mutableListOf()
}

class MediaStream
class DataChannel

open class MediaStreamTrack(private val id: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private var activa = true
    private var muerta = false

    fun id(): String = id
    fun enabled(): Boolean = activa

    fun setEnabled(enable: Boolean): Boolean {
        check(!muerta) { "MediaStreamTrack has been disposed." }
        activa = enable
        return true
    }

    open fun dispose() { muerta = true }
}

class AudioSource {
    fun dispose() {}
}

class AudioTrack(id: String) : MediaStreamTrack(id) {
    fun setVolume(volume: Double) {}
}

class RtpSender {
    private var pista: MediaStreamTrack? = null
    fun track(): MediaStreamTrack? = pista
    fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean { pista = track; return true }
}

class RtpReceiver(private val pista: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = pista
}

class RtpTransceiver internal constructor(val mediaType: MediaStreamTrack.MediaType, private var direccion: RtpTransceiverDirection) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    class RtpTransceiverInit(val direction: RtpTransceiverDirection = RtpTransceiverDirection.SEND_RECV)

    val sender = RtpSender()
    val receiver = RtpReceiver(AudioTrack("remota"))

    /** La dirección acordada; null hasta que la negociación termina. */
    var currentDirection: RtpTransceiverDirection? = null
        internal set

    fun getDirection(): RtpTransceiverDirection = direccion
    fun setDirection(direction: RtpTransceiverDirection): Boolean { direccion = direction; return true }
}

class PeerConnection internal constructor(private val config: RTCConfiguration, private val oyente: Observer) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class KeyType { RSA, ECDSA }

    interface Observer {
        fun onSignalingChange(newState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onConnectionChange(newState: PeerConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?)
        fun onTrack(transceiver: RtpTransceiver?)
    }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var usuario = ""
            private var clave = ""
            fun setUsername(username: String) = apply { usuario = username }
            fun setPassword(password: String) = apply { clave = password }
            fun createIceServer() = IceServer(urls, usuario, clave)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var bundlePolicy = BundlePolicy.BALANCED
        @JvmField var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        @JvmField var keyType = KeyType.ECDSA
    }

    private val vias = mutableListOf<RtpTransceiver>()
    private var local: SessionDescription? = null
    private var remota: SessionDescription? = null
    private var senal = SignalingState.STABLE
    private var estado = PeerConnectionState.NEW
    private var ice = IceConnectionState.NEW

    val transceivers: List<RtpTransceiver> get() = synchronized(this) { vias.toList() }

    fun connectionState(): PeerConnectionState = estado
    fun iceConnectionState(): IceConnectionState = ice

    fun addTransceiver(mediaType: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        synchronized(this) { RtpTransceiver(mediaType, init.direction).also { vias.add(it) } }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = enHilo {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = enHilo {
        if (senal != SignalingState.HAVE_REMOTE_OFFER) return@enHilo observer.onCreateFailure("sin oferta remota")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = enHilo {
        // Only an offer from STABLE or an answer to a remote offer is taken, so provisional
        // answers and rollback, which WebRTC accepts, fail here.
        val siguiente = when {
            sdp.type == SessionDescription.Type.OFFER && senal == SignalingState.STABLE -> SignalingState.HAVE_LOCAL_OFFER
            sdp.type == SessionDescription.Type.ANSWER && senal == SignalingState.HAVE_REMOTE_OFFER -> SignalingState.STABLE
            else -> return@enHilo observer.onSetFailure("${sdp.type} local en $senal")
        }
        val primera = local == null
        local = sdp
        cambiarSenal(siguiente)
        observer.onSetSuccess()
        if (primera) {
            oyente.onIceGatheringChange(IceGatheringState.GATHERING)
            // One fixed loopback host candidate is reported and the ICE servers in the config are
            // never used, whereas WebRTC gathers candidates from the device's interfaces and from
            // STUN and TURN servers.
            oyente.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
            oyente.onIceGatheringChange(IceGatheringState.COMPLETE)
        }
        revisarConexion()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = enHilo {
        if (!sdp.description.startsWith("v=0")) return@enHilo observer.onSetFailure("SDP ilegible")
        val siguiente = when {
            sdp.type == SessionDescription.Type.OFFER && senal == SignalingState.STABLE -> SignalingState.HAVE_REMOTE_OFFER
            sdp.type == SessionDescription.Type.ANSWER && senal == SignalingState.HAVE_LOCAL_OFFER -> SignalingState.STABLE
            else -> return@enHilo observer.onSetFailure("${sdp.type} remota en $senal")
        }
        remota = sdp
        // Una oferta con audio crea la vía que falte, como en Unified Plan (solo recibe).
        val nueva = if (sdp.type == SessionDescription.Type.OFFER && "m=audio" in sdp.description &&
            transceivers.none { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }
        ) addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)) else null
        cambiarSenal(siguiente)
        observer.onSetSuccess()
        nueva?.let { oyente.onTrack(it) }
        revisarConexion()
    }

    /**
     * The candidate is ignored: true only means a remote description is set and the connection is
     * not closed, whereas WebRTC parses the candidate and uses it.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean = remota != null && estado != PeerConnectionState.CLOSED

    fun close() {
        estado = PeerConnectionState.CLOSED
        ice = IceConnectionState.CLOSED
        senal = SignalingState.CLOSED
    }

    fun dispose() = close()

    private fun sdp(): String {
        val via = transceivers.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }
        val dir = when (via?.getDirection()) {
            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY -> "sendonly"
            RtpTransceiver.RtpTransceiverDirection.RECV_ONLY -> "recvonly"
            RtpTransceiver.RtpTransceiverDirection.INACTIVE, null -> "inactive"
            else -> "sendrecv"
        }
        // The SDP has no ICE credentials and no DTLS fingerprint, which WebRTC writes and
        // requires, so only this stub can take these descriptions.
        return "v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
            (if (via == null) "" else "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=$dir\r\na=rtpmap:111 opus/48000/2\r\n")
    }

    private fun cambiarSenal(s: SignalingState) {
        senal = s
        oyente.onSignalingChange(s)
    }

    /** Con las dos descripciones puestas y la señalización estable, la conexión queda arriba. */
    private fun revisarConexion() {
        // The connection comes up as soon as both descriptions are set, with no candidate
        // exchanged. No CHECKING or CONNECTING state is reported and the connection can never
        // fail, whereas WebRTC waits for ICE checks and the DTLS handshake.
        if (local == null || remota == null || senal != SignalingState.STABLE || estado == PeerConnectionState.CONNECTED) return
        transceivers.forEach { it.currentDirection = it.getDirection() }
        ice = IceConnectionState.CONNECTED
        oyente.onIceConnectionChange(ice)
        estado = PeerConnectionState.CONNECTED
        oyente.onConnectionChange(estado)
    }

    private fun enHilo(trabajo: () -> Unit) {
        hiloSenal.execute { synchronized(this) { if (senal != SignalingState.CLOSED) trabajo() } }
    }
}

class PeerConnectionFactory private constructor(private val adm: AudioDeviceModule?) {

    class InitializationOptions private constructor() {
        class Builder internal constructor(private val ctx: Context) {
            fun setFieldTrials(fieldTrials: String) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(applicationContext: Context) = Builder(applicationContext)
        }
    }

    class Builder internal constructor() {
        private var adm: AudioDeviceModule? = null
        fun setAudioDeviceModule(audioDeviceModule: AudioDeviceModule) = apply { adm = audioDeviceModule }
        fun createPeerConnectionFactory() = PeerConnectionFactory(adm)
    }

    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(rtcConfig, observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    /**
     * The source is ignored and no microphone is read. With setVolume and AudioSource.dispose also
     * empty, no audio is captured or played, unlike WebRTC.
     */
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}
