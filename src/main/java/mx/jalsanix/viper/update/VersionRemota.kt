package mx.jalsanix.viper.update

import org.json.JSONObject

/**
 * Una versión publicada: qué número es, de dónde se baja y su huella. La lee [Actualizador] del
 * catálogo de versiones y la arma [ActualizacionEnApp] con lo que pide la página.
 */
data class VersionRemota(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String = "",
    val minSdk: Int = 0,
    /** Las instaladas con versionCode hasta este número deben actualizarse; 0 = ninguna. */
    val obligatoriaHasta: Int = 0,
) {
    fun obligatoriaPara(codigo: Int): Boolean = codigo <= obligatoriaHasta

    companion object {
        /** Lee el catálogo `{versionCode, versionName, url, sha256, minSdk, obligatoriaHasta}`; null si no sirve. */
        fun de(json: String): VersionRemota? = try {
            val o = JSONObject(json)
            VersionRemota(o.getInt("versionCode"), o.optString("versionName"), o.getString("url"),
                o.optString("sha256"), o.optInt("minSdk", 0), o.optInt("obligatoriaHasta", 0))
                .takeIf { it.url.startsWith("https://") }
        } catch (e: Exception) { null }
    }
}
