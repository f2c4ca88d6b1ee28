/*
 * Keeps a log of mesh events in memory and mirrors it to a private JSON file that is loaded once
 * at construction. Every agregar prunes the list and then rewrites the whole file. The public
 * methods are synchronized on the instance, so the list and the file stay consistent across
 * threads.
 */
package mx.jalsanix.viper.malla

import android.content.Context

import java.io.File

import mx.jalsanix.viper.core.Bitacora

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bitácora de la malla: JSON llano en un archivo privado, techo de 500 eventos
 * y vida de 48 h. Cada evento guarda tipo, quién fue, cuándo, el texto y
 * "propio".
 */
class BitacoraMalla(ctx: Context) {

    /**
     * Immutable entry. json and de round-trip the same five fields, and missing keys read back as
     * 0, an empty string or false.
     */
    class Evento(
        val hora: Long,
        val tipo: String,
        val de: String,
        val texto: String,
        val propio: Boolean,
    ) {
        fun json() = JSONObject().put("hora", hora).put("tipo", tipo)
            .put("de", de).put("texto", texto).put("propio", propio)
        companion object {
            fun de(o: JSONObject) = Evento(
                o.optLong("hora"), o.optString("tipo"), o.optString("de"),
                o.optString("texto"), o.optBoolean("propio"),
            )
        }
    }

    private val archivo = File(ctx.applicationContext.filesDir, "malla_bitacora.json")
    private val eventos = ArrayList<Evento>()

    init { cargar() }

    /**
     * Returns a copy so callers can iterate without holding the lock.
     */
    @Synchronized
    fun todos(): List<Evento> = ArrayList(eventos)

    @Synchronized
    fun agregar(tipo: String, de: String, texto: String, propio: Boolean = false): Evento {
        val e = Evento(System.currentTimeMillis(), tipo, de, texto, propio)
        // Pruning before saving keeps the file within the same age and count limits as memory.
        eventos.add(e); podar(); guardar()
        return e
    }

    /** Bitácora como JSON; recorta vencidos antes de serializar. */
    @Synchronized
    fun json(): String {
        // This prune does not rewrite the file; the file is trimmed on the next agregar.
        podar()
        val a = JSONArray(); for (e in eventos) a.put(e.json())
        return a.toString()
    }

    private fun podar() {
        val limite = System.currentTimeMillis() - VIDA_MS
        // Age pruning goes over the whole list. The count cap then removes from index 0, which
        // relies on insertion order being oldest first.
        eventos.removeAll { it.hora < limite }
        // tope de eventos: se van los más viejos
        while (eventos.size > TOPE) eventos.removeAt(0)
    }

    private fun cargar() {
        try {
            if (!archivo.exists()) return
            val a = JSONArray(archivo.readText())
            // Loaded events are pruned at once, so stale entries from an earlier run are
            // discarded.
            for (i in 0 until a.length()) eventos.add(Evento.de(a.getJSONObject(i)))
            podar()
        } catch (e: Throwable) {
            // Any read or parse failure clears the list, so a partly loaded file is not kept.
            Bitacora.e("Malla: bitácora ilegible, se empieza de cero", e); eventos.clear()
        }
    }

    private fun guardar() {
        try {
            val a = JSONArray(); for (e in eventos) a.put(e.json())
            archivo.writeText(a.toString())
        } catch (e: Throwable) { Bitacora.e("Malla: no se pudo guardar la bitácora", e) }
    }

    companion object {
        const val TOPE = 500
        /**
         * 48 × 60 × 60 × 1000 = 172,800,000 ms.
         */
        const val VIDA_MS = 48L * 60 * 60 * 1000
    }
}
