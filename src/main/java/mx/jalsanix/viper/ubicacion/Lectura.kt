package mx.jalsanix.viper.ubicacion

import org.json.JSONObject

/**
 * Una lectura del GPS tal como se encola y se envía: precisión en metros, velocidad en km/h,
 * rumbo en grados, batería en %, [at] en ms. Lo que no se sabe va en null.
 */
data class Lectura(
    val lat: Double,
    val lng: Double,
    val precision: Int?,
    val velKmh: Int?,
    val rumbo: Int?,
    val bateria: Int?,
    val at: Long,
) {
    /** El JSON con los nombres del servidor (`vel` es la velocidad en km/h). */
    fun json(): String = objeto().toString()

    internal fun objeto(): JSONObject = JSONObject()
        .put("lat", lat).put("lng", lng)
        .put("precision", precision ?: JSONObject.NULL)
        .put("vel", velKmh ?: JSONObject.NULL)
        .put("rumbo", rumbo ?: JSONObject.NULL)
        .put("bateria", bateria ?: JSONObject.NULL)
        .put("at", at)
}
