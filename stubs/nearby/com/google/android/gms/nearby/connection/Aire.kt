/*
 * Stand-in for Google Nearby Connections (com.google.android.gms.nearby.connection), which no
 * registry here serves: a plain in-process "air" with only the members Malla calls. Phones that
 * advertise and discover the same service id find each other; a requested connection opens when
 * both ends accept, and byte payloads then go from one end to the other. Endpoint ids are the
 * phone's own id. Callbacks arrive on one thread of the air, as the real ones arrive on one thread.
 */
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executors

class Strategy private constructor() {
    companion object { @JvmField val P2P_CLUSTER = Strategy() }
}

class AdvertisingOptions private constructor() {
    /**
     * The strategy is dropped, so phones here find each other whatever strategy they pass, whereas
     * Nearby only matches an advertiser and a discoverer that use the same one.
     */
    class Builder { fun setStrategy(s: Strategy) = this; fun build() = AdvertisingOptions() }
}

class DiscoveryOptions private constructor() {
    class Builder { fun setStrategy(s: Strategy) = this; fun build() = DiscoveryOptions() }
}

class ConnectionInfo(val endpointName: String)
class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)
class ConnectionResolution(val status: Status)
class PayloadTransferUpdate

class Payload private constructor(private val bytes: ByteArray) {
    fun asBytes(): ByteArray? = bytes
    companion object { @JvmStatic fun fromBytes(bytes: ByteArray) = Payload(bytes) }
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, resolution: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

interface ConnectionsClient {
    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void>
    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void>
    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void>
    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void>
    fun sendPayload(endpointId: String, payload: Payload): Task<Void>
    fun disconnectFromEndpoint(endpointId: String)
    fun stopAllEndpoints()
}

/** El aire: todos los teléfonos del proceso; su estado se toca bajo su candado. */
internal object Aire {
    private val hilo = Executors.newSingleThreadExecutor { Thread(it, "nearby-aire").apply { isDaemon = true } }
    private val telefonos = ArrayList<Telefono>()
    private var cuenta = 0

    fun telefono(): ConnectionsClient = synchronized(this) { Telefono("EP%03d".format(++cuenta)).also { telefonos += it } }

    fun otros(yo: Telefono) = telefonos.filter { it !== yo }
    fun de(id: String) = telefonos.firstOrNull { it.id == id }
    fun entregar(bloque: () -> Unit) = hilo.execute { try { bloque() } catch (t: Throwable) { t.printStackTrace() } }

    fun hecho(): Task<Void> = Tasks.forResult(null)
    /**
     * A failed call gives an IllegalStateException with a message, whereas Nearby fails its tasks
     * with an ApiException that carries a status code, so a caller reading that code gets nothing
     * here.
     */
    fun falla(que: String): Task<Void> = Tasks.forException(IllegalStateException(que))

    class Anuncio(val nombre: String, val servicio: String, val ciclo: ConnectionLifecycleCallback)
    class Enlace(val otro: Telefono, val ciclo: ConnectionLifecycleCallback) {
        var carga: PayloadCallback? = null
        var abierto = false
    }

    class Telefono(val id: String) : ConnectionsClient {
        private var anuncio: Anuncio? = null
        private var busqueda: Pair<String, EndpointDiscoveryCallback>? = null
        private val enlaces = HashMap<String, Enlace>()

        override fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void> = synchronized(Aire) {
            anuncio = Anuncio(name, serviceId, callback)
            for (o in otros(this)) o.busqueda?.takeIf { it.first == serviceId }?.let { (_, cb) ->
                entregar { cb.onEndpointFound(id, DiscoveredEndpointInfo(serviceId, name)) }
            }
            hecho()
        }

        override fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> = synchronized(Aire) {
            busqueda = serviceId to callback
            for (o in otros(this)) o.anuncio?.takeIf { it.servicio == serviceId }?.let { a ->
                entregar { callback.onEndpointFound(o.id, DiscoveredEndpointInfo(serviceId, a.nombre)) }
            }
            hecho()
        }

        override fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> = synchronized(Aire) {
            val otro = de(endpointId) ?: return falla("endpoint desconocido")
            val a = otro.anuncio ?: return falla("no se anuncia")
            if (endpointId in enlaces || id in otro.enlaces) return falla("ya hay conexión")
            enlaces[endpointId] = Enlace(otro, callback)
            otro.enlaces[id] = Enlace(this, a.ciclo)
            entregar {
                callback.onConnectionInitiated(endpointId, ConnectionInfo(a.nombre))
                a.ciclo.onConnectionInitiated(id, ConnectionInfo(name))
            }
            hecho()
        }

        override fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void> = synchronized(Aire) {
            val e = enlaces[endpointId] ?: return falla("sin conexión pendiente")
            e.carga = callback
            val vuelta = e.otro.enlaces[id]
            if (vuelta?.carga != null && !e.abierto) {
                e.abierto = true; vuelta.abierto = true
                val bien = ConnectionResolution(Status(0))
                entregar { e.ciclo.onConnectionResult(endpointId, bien); vuelta.ciclo.onConnectionResult(id, bien) }
            }
            hecho()
        }

        override fun sendPayload(endpointId: String, payload: Payload): Task<Void> = synchronized(Aire) {
            val e = enlaces[endpointId]?.takeIf { it.abierto } ?: return falla("sin conexión")
            val cb = e.otro.enlaces[id]?.carga ?: return falla("sin conexión")
            val copia = payload.asBytes()!!.copyOf()
            // Only onPayloadReceived is called and onPayloadTransferUpdate never fires, unlike
            // Nearby, which reports each transfer's progress and its success or failure to both
            // ends.
            entregar { cb.onPayloadReceived(id, Payload.fromBytes(copia)) }
            hecho()
        }

        override fun disconnectFromEndpoint(endpointId: String) = synchronized(Aire) {
            val e = enlaces.remove(endpointId) ?: return
            val vuelta = e.otro.enlaces.remove(id) ?: return
            if (vuelta.abierto) entregar { vuelta.ciclo.onDisconnected(id) }
        }

        override fun stopAllEndpoints() = synchronized(Aire) {
            anuncio?.let { a ->
                for (o in otros(this)) o.busqueda?.takeIf { it.first == a.servicio }?.let { (_, cb) -> entregar { cb.onEndpointLost(id) } }
            }
            anuncio = null; busqueda = null
            for (ep in enlaces.keys.toList()) disconnectFromEndpoint(ep)
        }
    }
}
