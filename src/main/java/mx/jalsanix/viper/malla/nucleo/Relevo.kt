/*
 * Relays packets by flooding on the node identified by yo. emitir stamps and sends this node's own
 * packets. alLlegar checks incoming bytes against an insertion-ordered map of seen ids and
 * forwards a decremented copy to every neighbor except the sender. alNuevoVecino replays stored
 * alert, text and panic-end packets to a neighbor that has just joined. Both the seen map and the
 * history are bounded by count and by age, and are trimmed by marcarVisto, guardar and purgar;
 * transport stays outside, behind Salida.
 */
package mx.jalsanix.viper.malla.nucleo

import kotlin.math.max

/**
 * Decide qué hacer con cada paquete que llega: si es nuevo se queda con
 * él, lo entrega si lo quería y lo reenvía a todos los vecinos salvo a
 * quien se lo mandó (nunca mandarlo de regreso al nodo del que vino).
 *
 * Se queda con DOS cosas:
 *  - un anillo de [Paquete.id] ya vistos, para no procesar ni reenviar
 *    dos veces lo mismo aunque le llegue por distintos vecinos;
 *  - los [GUARDADOS_MAX] últimos ALERTA/TEXTO/FIN_PANICO, para volcarlos
 *    completos a un vecino nuevo en [alNuevoVecino].
 *
 * Devuelve los paquetes que SÍ tocan la interfaz.
 */
class Relevo(
    val yo: Int,
    saltosMax: Int = SALTOS_POR_DEFECTO,
    private val reloj: () -> Long = { System.currentTimeMillis() }
) {
    /** Tope de saltos configurable (1..5). */
    var saltosMax: Int = saltosMax.coerceIn(1, 5)
        set(v) { field = v.coerceIn(1, 5) }

    // Each id is inserted only once (after yaVisto says no, or fresh from emitir), so the first
    // entry is the earliest inserted; purgar and the size trim both depend on this.
    private val vistos = LinkedHashMap<Long, Long>()            // id → visto en
    private val guardados = ArrayList<Guardado>()               // historial a vecinos
    // The counter starts from the current seconds rather than 0. It wraps as an Int, and idDe
    // masks it into the low half of the id.
    private var contador = (reloj() / 1000L).toInt()            // consecutivo, arranca con tiempo

    /**
     * Salida de paquetes hacia los vecinos. El [Relevo] no sabe nada del
     * transporte, solo de a quién mandarle qué.
     */
    interface Salida {
        fun enviar(vecino: String, datos: ByteArray)
    }

    // ─── emisión local ─────────────────────────────────────────────────────

    /** Crea y lanza un paquete propio a todos los vecinos. Queda marcado
     *  como visto y, si es de los que se guardan, en el historial. */
    fun emitir(
        tipo: Tipo,
        cuerpo: ByteArray,
        vecinos: Collection<String>,
        salida: Salida,
        ttl: Int = saltosMax
    ): Paquete {
        // Each own packet gets a fresh counter value. Hops start at 0, and TTL defaults to
        // saltosMax, clamped to the single byte the header has.
        val p = Paquete(tipo, Paquete.idDe(yo, ++contador), yo, ttl.coerceIn(0, 255), 0, reloj(), cuerpo)
        // Marking the node's own id as seen makes any copy that neighbors echo back a duplicate,
        // on top of the origin check in alLlegar.
        marcarVisto(p.id)
        if (tipo.seGuarda) guardar(p)
        // The packet is serialized once and the same bytes go to every neighbor.
        val bytes = p.aBytes()
        for (v in vecinos) salida.enviar(v, bytes)
        return p
    }

    // ─── llegada de un paquete de algún vecino ─────────────────────────────

    /**
     * Procesa lo que entra por un vecino. Devuelve el [Paquete] si hay
     * que *entregarlo a la interfaz*, o null si no se pudo leer, es propio
     * o era duplicado. Reenvía a los demás vecinos como efecto secundario,
     * salvo si el paquete es hola directo o su TTL se agotó.
     */
    fun alLlegar(de: String, datos: ByteArray, vecinos: Collection<String>, salida: Salida): Paquete? {
        // Anything that leer rejects (bad length, magic, version or type) is dropped here and is
        // not forwarded.
        val p = Paquete.leer(datos) ?: return null     // magia mala: se tira
        if (p.origen == yo) return null                // rebote de uno mismo
        // A duplicate returns before marking, so a repeat never refreshes its timestamp and the
        // map keeps its insertion order.
        if (yaVisto(p.id)) return null                 // duplicado: ni se toca
        marcarVisto(p.id)
        // The packet is stored as received, with its incoming TTL; alNuevoVecino applies the
        // decrement when it replays it.
        if (p.tipo.seGuarda) guardar(p)

        // Forwarding needs both reenviable (TTL above 0 and not HOLA_DIRECTO) and a non-null copy.
        // A packet that arrives with TTL 0 is still returned for delivery.
        if (p.reenviable) {
            val sig = p.reenviado()
            if (sig != null) {
                val bytes = sig.aBytes()
                // With neighbors A, B and C and the packet coming from B, the copy goes only to A
                // and C.
                for (v in vecinos) if (v != de) salida.enviar(v, bytes)  // a todos menos al de origen
            }
        }
        return p
    }

    // ─── sincronización: un vecino acaba de entrar ─────────────────────────

    /**
     * Vuelca a [vecino] el historial guardado: lo propio tal cual, lo de
     * otros como reenvío (TTL-1, saltos+1).
     */
    fun alNuevoVecino(vecino: String, salida: Salida) {
        // Purging first keeps history older than 30 minutes from being replayed.
        purgar()
        for (g in guardados) {
            val p = g.p
            val reenvio = if (p.origen == yo) {
                p   // lo nuestro: viaja tal cual
            } else {
                // Packets from other nodes go out as a forward: a stored TTL of 2 leaves as 1 with
                // one more hop, and a TTL of 0 stays 0 rather than going negative.
                Paquete(p.tipo, p.id, p.origen, max(0, p.ttl - 1), p.saltos + 1, p.hora, p.cuerpo)
            }
            salida.enviar(vecino, reenvio.aBytes())
        }
    }

    /** Quita del historial las alertas de esa emergencia. */
    fun olvidarPanico(panicoId: Long) {
        // Only ALERTA entries whose body decodes to this panicoId are removed; a body that decodes
        // to null never compares equal, so that entry stays.
        guardados.removeAll { it.p.tipo == Tipo.ALERTA && Cuerpos.leerAlerta(it.p.cuerpo)?.panicoId == panicoId }
    }

    // ─── vistos y guardados ────────────────────────────────────────────────

    private fun yaVisto(id: Long): Boolean {
        // Because purging runs first, an id seen more than ten minutes ago counts as new again and
        // will be processed and forwarded once more, unless it is still kept in the history.
        purgar()
        return vistos.containsKey(id) || guardados.any { it.p.id == id }
    }

    private fun marcarVisto(id: Long) {
        // Records when the id was seen; past 5000 entries, the earliest inserted ones are dropped
        // until the map is back at the cap.
        vistos[id] = reloj()
        // Recorte del anillo: sale lo más viejo.
        while (vistos.size > VISTOS_MAX) vistos.keys.remove(vistos.keys.first())
    }

    private fun guardar(p: Paquete) {
        guardados += Guardado(p, reloj())
        // History has the same kind of cap: the 201st stored packet pushes out the oldest one.
        while (guardados.size > GUARDADOS_MAX) guardados.removeAt(0)
    }

    /** Barre vencidos de las dos tablas. */
    fun purgar() {
        val ahora = reloj()
        val iterador = vistos.entries.iterator()
        while (iterador.hasNext()) {
            // Stops at the first entry that has not expired. For example, with entries at 0, 5 and
            // 11 minutes and now at 15, only the first is removed, because 15−5 is not above 10.
            if (ahora - iterador.next().value > VENTANA_VISTOS_MS) iterador.remove() else break // están en orden de inserción
        }
        // History is filtered in full, with no early stop.
        guardados.removeAll { ahora - it.visto > VIDA_GUARDADOS_MS }
    }

    // Builds a new list on every call.
    val guardadosAhora: List<Paquete> get() = guardados.map { it.p }
    val vistosAhora: Int get() = vistos.size

    private class Guardado(val p: Paquete, val visto: Long)

    companion object {
        const val SALTOS_POR_DEFECTO = 3
        const val VISTOS_MAX = 5000
        const val VENTANA_VISTOS_MS = 10 * 60_000L     // 10 min en el anillo
        const val GUARDADOS_MAX = 200
        const val VIDA_GUARDADOS_MS = 30 * 60_000L     // 30 min de historial
    }
}
