/*
 * Identity port: it exposes the current JWT, the service URLs and a change feed, renews the token
 * with a suspend call and discards a rejected token.
 */
package mx.jalsanix.viper.core

import kotlinx.coroutines.flow.StateFlow

/** El puerto de identidad: quién eres en JALSANIX y cómo obtener tu JWT. */
interface Sesion {
    val cambios: StateFlow<String?>
    fun jwt(): String?
    fun vozUrl(): String?
    fun vozPath(): String?
    fun apiUrl(): String?
    fun jalsanixId(): Long
    suspend fun renovar(): String?
    fun descartar(rechazado: String?)
}
