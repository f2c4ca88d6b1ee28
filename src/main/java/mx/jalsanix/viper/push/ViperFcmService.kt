/*
 * Handles Firebase Cloud Messaging callbacks: new registration tokens go to RegistroDispositivo,
 * and incoming pushes are routed by their "tipo" data field to the matching radio, chat, location,
 * panic or voice handler. Every value arrives as a string, so numeric ids are parsed with
 * toLongOrNull and treated as 0 when unreadable. The chat, radio and panic branches then drop the
 * push with a log line if the id is 0 or below. Text fields pass through limpio, which turns
 * blank, "null" and "false" into null. Pushes aimed at the radio first revive and wake
 * RadioService, and only then reach their specific handler.
 */
package mx.jalsanix.viper.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Diag
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.core.Toque
import mx.jalsanix.viper.panico.AlertaPanico
import mx.jalsanix.viper.radio.AvisoRadio
import mx.jalsanix.viper.radio.ModoReunion
import mx.jalsanix.viper.radio.RadioService
import mx.jalsanix.viper.ubicacion.AvisoUbicacion
import mx.jalsanix.viper.ubicacion.UbicacionService
import mx.jalsanix.viper.voz.VozReal

/**
 * Recibe los avisos de Firebase:
 *   1) Cuando cambia el token (onNewToken) → se registra el dispositivo.
 *   2) Cuando llega un push → se reparte según su campo "tipo".
 */
class ViperFcmService : FirebaseMessagingService() {

    /**
     * Runs once per data push with the payload map; any tipo not listed below is only logged at
     * debug level.
     */
    override fun onMessageReceived(mensaje: RemoteMessage) {
        val d = mensaje.data
        // Solo los pushes que le incumben al radio lo reaniman.
        if (d["tipo"] in listOf(
                "ubic_peticion", "panico", "ubic_evento", "ubic_ruta",
                "chat_mensaje", "radio_habla", "radio_alerta",
            )
        ) {
            // Primero se reanima el radio y luego se le avisa que despierte.
            RadioService.reanimar(applicationContext, "push")
            RadioService.despertar(applicationContext, "push", true)
        }
        // This dispatch runs after the revive step, so tipos that are not in that list (ubic_modo,
        // panico_fin, voz_toque, voz_fin) reach their handler without the radio being woken.
        when (d["tipo"]) {
            "chat_mensaje" -> {
                // "de" is parsed without trimming, so " 5" fails to parse, becomes 0 and the
                // message is dropped; a missing or non-numeric sender ends up the same way.
                val remitente = d["de"]?.toLongOrNull() ?: 0L
                if (remitente <= 0) {
                    Bitacora.e("Mensaje sin remitente: se ignora")
                    return
                }
                // A missing or placeholder text becomes "", which is still passed to
                // AlertaPanico.detectar.
                val texto = limpio(d["texto"]).orEmpty()

                // Si el mensaje trae una alerta de pánico, se muestra como tal.
                val alerta = AlertaPanico.detectar(texto)
                // When the detected alert carries a blank name, the push's own "nombre" is used
                // instead.
                if (alerta != null) {
                    AlertaPanico.mostrar(
                        applicationContext, remitente,
                        alerta.nombre.ifBlank { limpio(d["nombre"]).orEmpty() },
                        alerta.nota, alerta.lat, alerta.lng,
                    )
                } else {
                    AvisoMensaje.mostrar(
                        applicationContext,
                        remitente,
                        limpio(d["nombre"]).orEmpty(),
                        texto,
                        limpio(d["avatar"]),
                    )
                }
            }

            "radio_habla" -> {
                // Both " 12 " and "12" give channel 12; "abc", a missing field or "0" give 0 and
                // the push is dropped.
                val canal = d["canal"]?.trim()?.toLongOrNull() ?: 0L
                if (canal <= 0) {
                    Bitacora.e("Aviso de radio sin canal: se ignora")
                    return
                }
                // Un aviso privado se calla mientras el modo reunión está activo.
                val callar = d["privado"] == "1" && ModoReunion.activo(applicationContext)
                // callar is true only when "privado" is exactly "1" and meeting mode is on; "true"
                // or " 1" leave it false.
                AvisoRadio.mostrar(
                    applicationContext, canal,
                    limpio(d["canal_nombre"]).orEmpty(),
                    limpio(d["nombre"]).orEmpty(),
                    callar,
                )
            }

            "radio_alerta" -> {
                // Uses the same parsing and rejection rule for the channel as radio_habla.
                val canal = d["canal"]?.trim()?.toLongOrNull() ?: 0L
                if (canal <= 0) {
                    Bitacora.e("Alerta de radio sin canal: se ignora")
                    return
                }
                // Se calla si hubo una alerta de pánico reciente.
                if (AlertaPanico.reciente()) return
                AvisoRadio.mostrarAlerta(
                    applicationContext, canal,
                    canalNombre = limpio(d["canal_nombre"]).orEmpty(),
                    nombre = limpio(d["nombre"]).orEmpty(),
                    privado = d["privado"] == "1",
                )
            }

            "ubic_modo" -> {
                // A missing "modo" is passed on as an empty string. It is logged to Diag before it
                // is applied.
                val modo = d["modo"]?.trim().orEmpty()
                Diag.evento("push ubic_modo=$modo")
                UbicacionService.aplicarModo(applicationContext, modo)
            }

            "ubic_peticion" -> AvisoUbicacion.peticion(
                applicationContext,
                cuenta = d["cuenta"]?.trim()?.toLongOrNull() ?: 0L,
                dueno = limpio(d["dueno_nombre"]).orEmpty(),
            )

            "ubic_evento" -> AvisoUbicacion.evento(
                applicationContext,
                cuenta = d["cuenta"]?.trim()?.toLongOrNull() ?: 0L,
                tipo = limpio(d["tipo_evento"] ?: d["evento"]).orEmpty(),
                texto = limpio(d["texto"]).orEmpty(),
                usuario = d["user_id"]?.trim()?.toLongOrNull() ?: 0L,
            )

            "ubic_ruta" -> AvisoUbicacion.ruta(
                applicationContext,
                cuenta = d["cuenta"]?.trim()?.toLongOrNull() ?: 0L,
                ruta = d["ruta_id"]?.trim()?.toLongOrNull() ?: 0L,
                nombre = limpio(d["nombre"]).orEmpty(),
                fecha = limpio(d["fecha"]).orEmpty(),
            )

            "panico" -> {
                // The panic id comes from the "panico" field. The log line records only the
                // payload keys, so a malformed push can be diagnosed without exposing its values.
                val alerta = d["panico"]?.trim()?.toLongOrNull() ?: 0L
                if (alerta <= 0L) {
                    Bitacora.e("Pánico sin id: se ignora")
                    Diag.evento("PANICO push sin id: ${d.keys}")
                    return
                }
                PanicoService.iniciar(
                    applicationContext,
                    id = alerta,
                    nombre = limpio(d["nombre"]).orEmpty(),
                    domicilio = limpio(d["domicilio"]).orEmpty(),
                    colonia = limpio(d["canal_nombre"]).orEmpty(),
                    texto = limpio(d["texto"]).orEmpty(),
                )
            }
            "panico_fin" ->
                PanicoService.detener(applicationContext, d["panico"]?.trim()?.toLongOrNull() ?: 0L)

            "voz_toque" -> {
                // aToque returns null when "de" is missing, non-numeric or not positive.
                val toque = aToque(d)
                if (toque == null) {
                    Bitacora.e("Toque incompleto: falta el id de quien llama")
                    return
                }
                // The voice registry receives the finished Toque only after the caller id has been
                // checked.
                Registro.voz.alRecibirToque(toque)
            }

            "voz_fin" -> VozReal.dame()
                ?.retirarEntrante(d["de"]?.toLongOrNull() ?: 0L)

            else -> Bitacora.d("Push que no se entiende: ${d["tipo"]}")
        }
    }

    override fun onNewToken(token: String) {
        Bitacora.i("Firebase: token nuevo")
        // The token is forwarded exactly as received, and only the fact that it changed is logged.
        RegistroDispositivo.tokenNuevo(applicationContext, token)
    }

    // Todo llega como texto; los números se rescatan con cuidado, no con fe.
    private fun aToque(d: Map<String, String>): Toque? {
        // For example, "de" = " 42 " gives 42, while "x" makes the whole function return null.
        val de = d["de"]?.trim()?.toLongOrNull() ?: return null
        if (de <= 0L) return null
        // The avatar gets the same blank/"null"/"false" filter as limpio. nombre and canal
        // are only trimmed. A missing or unparsable "ts" is replaced by the current time.
        return Toque(
            de = de,
            nombre = d["nombre"]?.trim().orEmpty(),
            avatar = d["avatar"]?.trim()?.takeIf { it.isNotEmpty() && it != "null" && it != "false" },
            canal = d["canal"]?.trim().orEmpty(),
            ts = d["ts"]?.trim()?.toLongOrNull() ?: System.currentTimeMillis(),
        )
    }

    // Vacío, "null" y "false" cuentan como dato ausente.
    private fun limpio(v: String?): String? {
        // A null input returns null right away; anything else is trimmed first.
        val t = v?.trim() ?: return null
        // For example, "  " trims to "" and becomes null, " null " trims to "null" and is
        // rejected, and " Ana " comes back as "Ana".
        return t.ifEmpty { null }.takeIf { it != "null" && it != "false" }
    }
}
