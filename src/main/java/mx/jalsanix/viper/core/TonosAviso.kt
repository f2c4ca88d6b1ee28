/*
 * Stores a tone configuration in SharedPreferences after filtering it against a fixed catalog,
 * then resolves the tone for a notice from a given sender. guardar replaces the whole stored JSON
 * with only the valid entries. de reads it back and prefers the sender's own tone over the general
 * one. recurso maps an id to a raw resource, giving 0 when none exists.
 */
package mx.jalsanix.viper.core

import android.content.Context

import org.json.JSONObject

/**
 * Catálogo de tonos de aviso y su resolución. Guarda la configuración recibida
 * (tono general + tono por persona), ya filtrada contra el catálogo, y la usa
 * para elegir el tono de cada aviso.
 */
object TonosAviso {

    private const val PREFS = "viper_tonos"
    private const val CLAVE = "json"

    /** Los 10 ids del catálogo = res/raw/aviso_<id>. */
    private val CATALOGO = setOf(
        "campanita", "gota", "marimba", "burbuja", "cristal",
        "timbre", "arpegio", "suave", "alegre", "gong",
    )

    fun guardar(ctx: Context, json: String) {
        try {
            // Oversized input is dropped silently and the previous configuration stays in place.
            if (json.length > 64_000) return // tope de tamaño de la config
            val o = JSONObject(json)
            val limpio = JSONObject()
            val g = o.optString("general", "")
            // An unknown general tone is stored as an empty string rather than rejected, so a bad
            // value clears the general tone.
            limpio.put("general", if (g in CATALOGO) g else "")
            val p = JSONObject()
            o.optJSONObject("personas")?.let { ps ->
                ps.keys().forEach { k ->
                    val tono = ps.optString(k, "")
                    // claves: solo dígitos, tope corto
                    if (k.all { it.isDigit() } && k.length <= 12 && tono in CATALOGO) {
                        // Only keys made of digits, at most 12 long, with a catalog tone are kept.
                        // For example "12345" with "gong" survives, while "ab" or a tone outside
                        // the catalog is dropped.
                        p.put(k, tono)
                    }
                }
            }
            limpio.put("personas", p)
            // A parse error before this point leaves the stored value unchanged; apply writes
            // asynchronously.
            ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(CLAVE, limpio.toString()).apply()
        } catch (e: Throwable) { Bitacora.e("TonosAviso: no se pudo guardar", e) }
    }

    /** Tono elegido (id del catálogo) para un aviso de `de`; null = sin tono
     *  configurado o id fuera del catálogo. */
    fun de(ctx: Context, de: Long): String? {
        return try {
            val raw = ctx.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(CLAVE, null) ?: return null
            val o = JSONObject(raw)
            // Example: for sender 42 with personas {"42":"gota"} the result is gota. With no entry
            // for 42 the general tone is used, and an empty general tone yields null.
            val porPersona = o.optJSONObject("personas")?.optString(de.toString(), "") ?: ""
            val tono = porPersona.ifEmpty { o.optString("general", "") }
            if (tono in CATALOGO) tono else null
        } catch (e: Throwable) { null }
    }

    /** res/raw del tono; 0 si el id no existe. */
    fun recurso(ctx: Context, id: String): Int =
        ctx.resources.getIdentifier("aviso_$id", "raw", ctx.packageName)
}
