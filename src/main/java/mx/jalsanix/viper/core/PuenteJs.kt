package mx.jalsanix.viper.core

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import mx.jalsanix.viper.BuildConfig
import mx.jalsanix.viper.malla.Malla
import mx.jalsanix.viper.malla.MallaActivity
import mx.jalsanix.viper.panico.AlertaPanico
import mx.jalsanix.viper.push.AvisoMensaje
import mx.jalsanix.viper.radio.AvisoRadio
import mx.jalsanix.viper.radio.ModoReunion
import mx.jalsanix.viper.radio.RadioNativo
import mx.jalsanix.viper.radio.RadioService
import mx.jalsanix.viper.radio.VozEntrante
import mx.jalsanix.viper.ubicacion.UbicacionService
import mx.jalsanix.viper.update.ActualizacionEnApp
import org.json.JSONException
import org.json.JSONObject

/**
 * El puente web. La página llama `window.__viperNativo.xxx()` y aquí cae la llamada. Cada
 * método anotado [JavascriptInterface] queda expuesto a toda página abierta en la app.
 *
 * Todos corren en el hilo de JavaBridge, no en el de UI. Cualquier toque a la voz o a la
 * pantalla se salta al de UI por [principal].
 */
class PuenteJs(
    private val contexto: Context,
    private val sesion: SesionWeb,
    private val voz: () -> VozRadio,
) {
    private val principal = Handler(Looper.getMainLooper())

    private fun enPrincipal(bloque: () -> Unit) = principal.post(bloque)

    @JavascriptInterface
    fun plataforma(): String = "android"

    @JavascriptInterface
    fun disponible(): Boolean = Config.vozActiva

    @JavascriptInterface
    fun version(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun versionCode(): Int = BuildConfig.VERSION_CODE

    /** Guarda la paleta de tonos que manda la página. */
    @JavascriptInterface
    fun tonos(json: String) {
        TonosAviso.guardar(contexto, json)
    }

    /** Token FCM guardado, o vacío si aún no hay. */
    @JavascriptInterface
    fun fcmToken(): String = Registro.almacen.fcm.orEmpty()

    @JavascriptInterface
    fun fcmRegistrado(ok: Boolean) {
        Registro.almacen.fcmRegistrado = ok
    }

    /** Recibe la sesión de la página y se la entrega a [SesionWeb]. */
    @JavascriptInterface
    fun sesion(json: String) {
        val obj = try {
            JSONObject(json)
        } catch (e: Exception) {
            Bitacora.e("Puente: sesión ilegible", e); return
        }
        sesion.recibirDeLaPagina(obj)

        val tieneToken = obj.optString("token").isNotBlank()
        Diag.evento("sesión de la página: token=$tieneToken vozUrl=${obj.optString("vozUrl")}")
    }

    /**
     * Reintenta leer la sesión desde la cookie; si tampoco hay JWT guardado, la sesión se da
     * por perdida.
     */
    @JavascriptInterface
    fun revisarPase() {
        if (sesion.refrescarDesdeCookie() == null && sesion.jwt() == null) {
            sesion.perdida()
        }
    }

    /** La página avisa que ya no hay sesión. */
    @JavascriptInterface
    fun sesionPerdida() {
        sesion.perdida()
    }

    /** La página dice con quién se está hablando; se le pasa a [VozRadio]. */
    @JavascriptInterface
    fun contexto(json: String) {
        val par = leerPar(json)
        enPrincipal { voz().contexto(par) }
    }

    /** Abre el canal de voz con el par indicado; un id ilegible se ignora. */
    @JavascriptInterface
    fun abrirVoz(id: String, nombre: String, avatar: String) {
        val parid = id.toLongOrNull() ?: return
        enPrincipal { voz().abrirCanalCon(Par(parid, nombre, avatar.ifBlank { null })) }
    }

    /** Estado de la radio tal como lo muestra la página, para que el servicio diga lo mismo. */
    @JavascriptInterface
    fun radio(json: String) {
        val o = try { JSONObject(json) } catch (e: Exception) {
            Bitacora.e("Puente: radio ilegible", e); return
        }

        val canales = o.optInt("canales", 0)
        val nombre = o.optString("nombre")
        val oyendo = o.optBoolean("oyendo", false)

        Diag.evento("página: radio canales=$canales abierto=«$nombre» oyendo=$oyendo")
        enPrincipal { RadioService.actualizar(contexto, canales, nombre, oyendo) }
    }

    /** La página manda un aviso ya armado: mensaje, pánico o radio. */
    @JavascriptInterface
    fun aviso(json: String) {
        val o = try { JSONObject(json) } catch (e: Exception) {
            Bitacora.e("Puente: aviso ilegible", e); return
        }

        val nombre = o.optString("nombre").trim()
        Diag.evento("página: aviso ${o.optString("tipo")} de «$nombre»")
        when (o.optString("tipo")) {
            "panico" -> {
                enPrincipal { AlertaPanico.mostrar(contexto, o.optLong("de"), nombre, o.optString("nota").trim(), if (o.has("lat") && !o.isNull("lat")) o.optDouble("lat") else null, if (o.has("lng") && !o.isNull("lng")) o.optDouble("lng") else null) }
            }
            "mensaje" -> {
                val de = o.optLong("de")
                if (de <= 0L) return
                enPrincipal {
                    AvisoMensaje.mostrar(contexto, de, nombre, o.optString("texto").trim(), o.optString("avatar").takeIf { it.startsWith("http") })
                }
            }
            "radio_habla" -> {
                val canal = o.optLong("canal")
                if (canal <= 0L) return
                val silencio = o.optBoolean("silencio", false)
                enPrincipal { AvisoRadio.mostrar(contexto, canal, o.optString("canal_nombre").trim(), nombre, silencio) }
            }
            "radio_alerta" -> {
                val canal = o.optLong("canal")
                if (canal <= 0L) return
                enPrincipal { AvisoRadio.mostrarAlerta(contexto, canal, o.optString("canal_nombre").trim(), nombre, o.optBoolean("privado", false)) }
            }
            else -> Bitacora.d("Puente: aviso que no se entiende: ${o.optString("tipo")}")
        }
    }

    /** Arranque y apagado del reporte de ubicación que pide la página. */
    @JavascriptInterface
    fun ubicacion(json: String) {
        val o = try { JSONObject(json) } catch (e: Exception) {
            Bitacora.e("Puente: ubicación ilegible", e); return
        }

        val on = o.optBoolean("on", false)
        val modo = if (o.optString("modo") == "preciso") "preciso" else "normal"
        val api = o.optString("api").takeIf { it.startsWith("http") }
        val nombre = o.optString("nombre").trim()

        // Si la página manda JWT y no hay uno guardado, se guarda.
        val jwt = o.optString("token").takeIf { it.isNotBlank() && Registro.almacen.jwt == null }
        jwt?.let { Registro.almacen.jwt = it }

        Diag.evento("página: ubicación on=$on modo=$modo para «$nombre»")
        enPrincipal {
            if (on) UbicacionService.arrancar(contexto, api, nombre, modo)
            else UbicacionService.detener(contexto, "pagina")
        }
    }

    /** Estado de la ubicación en JSON, para la página. */
    @JavascriptInterface
    fun ubicacionEstado(): String = UbicacionService.estadoJson(contexto)

    /**
     * Pide el permiso de ubicación desde la app, en el hilo principal. Si nadie puede pedirlo,
     * se le avisa a la página con `__viperUbicacionPermiso(false, 'sin_pedir')`.
     */
    @JavascriptInterface
    fun ubicacionPermiso() {
        enPrincipal {
            val pedir = Registro.pedirUbicacion
            if (pedir != null) {
                pedir.invoke()
            } else {
                // Nadie puede pedir el permiso: se le avisa a la página.
                Registro.aLaPagina?.invoke("window.__viperUbicacionPermiso && __viperUbicacionPermiso(false, 'sin_pedir')")
            }
        }
    }

    /** Lee un texto en voz alta. */
    @JavascriptInterface
    fun hablar(texto: String) {
        Habla.decir(contexto, texto)
    }

    /** `alto=true` sube el volumen de la radio; `alto=false` lo devuelve al que había. */
    @JavascriptInterface
    fun volumenRadio(alto: Boolean) {
        if (alto) VolumenRadio.subir(contexto) else VolumenRadio.devolver(contexto)
    }

    /**
     * Pone el modo reunión hasta el instante `hasta` (en ms). Un valor ilegible cuenta como 0,
     * y hasta <= ahora es el apagado.
     */
    @JavascriptInterface
    fun modoReunion(hasta: String) {
        val t = hasta.trim().toLongOrNull() ?: 0L
        ModoReunion.poner(contexto, t)
        Diag.evento("página: modo reunión ${if (t > System.currentTimeMillis()) "hasta $t" else "apagado"}")
    }

    /** Una toma de voz entrante en PCM base64. */
    @JavascriptInterface
    fun vozRx(pcmBase64: String) {
        VozEntrante.recibir(contexto, pcmBase64)
    }

    /** true si la radio nativa está conectada. */
    @JavascriptInterface
    fun radioNativo(): Boolean = RadioNativo.conectado

    /** La página avisa si su radio está viva (true) o no (false). */
    @JavascriptInterface
    fun radioPagina(vivo: Boolean) {
        RadioNativo.paginaViva = vivo
    }

    /** La página terminó de mandar voz entrante. */
    @JavascriptInterface
    fun vozRxFin() {
        VozEntrante.fin(VozEntrante.PAGINA)
    }

    /** Reenvía si la pantalla quedó encendida o apagada. */
    @JavascriptInterface
    fun pantalla(encendida: Boolean) {
        Diag.evento("página: pantalla encendida=$encendida")
        enPrincipal { Registro.pantallaDespierta?.invoke(encendida) }
    }

    /** Hay versión nueva: se le pasa el JSON a [ActualizacionEnApp]. */
    @JavascriptInterface
    fun actualizar(json: String) {
        Diag.evento("página: actualizar")
        enPrincipal { ActualizacionEnApp.empezar(contexto, json) }
    }

    /**
     * Abre la pantalla de la malla. Devuelve si se pudo encolar en el hilo principal; si
     * lanzar la actividad falla, solo queda en la bitácora.
     */
    @JavascriptInterface
    fun malla(): Boolean = enPrincipal {
        try {
            contexto.startActivity(Intent(contexto, MallaActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (t: Throwable) {
            Bitacora.e("Puente: no se pudo abrir la malla", t)
        }
    }

    /** Estado de la malla en JSON. */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun mallaEstado(): String = Malla.estadoJson()

    /** Los eventos de la malla en JSON. */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun mallaEventos(): String = Malla.eventosJson(contexto)

    // --- Control de la voz ---------------------------------------------------------------
    // Todo se delega a [VozRadio] en el hilo principal.

    @JavascriptInterface
    fun apretar(): Boolean = enPrincipal { voz().apretar() }

    @JavascriptInterface
    fun soltar(): Boolean = enPrincipal { voz().soltar() }

    @JavascriptInterface
    fun colgar(): Boolean = enPrincipal { voz().colgar() }

    /** Estado actual de la voz, leído en el momento. */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun estado(): String {
        val ui = voz().flujo.value
        return JSONObject()
            .put("fase", ui.fase.name.lowercase())
            .put("hablando", ui.hablando)
            .put("ajeno", ui.ajeno)
            .put("con", ui.par?.id ?: 0L)
            .toString()
    }

    /** Bitácora de la página. */
    @JavascriptInterface
    fun log(mensaje: String) {
        Bitacora.d("web: $mensaje")
        Diag.evento("web: $mensaje")
    }

    private fun leerPar(json: String): Par? {
        if (json.isBlank()) return null
        return try {
            val o = JSONObject(json)
            val id = o.optLong("id")
            if (id <= 0) return null
            // Sin `nombre`, se arma con name y lastname; si tampoco hay, queda el username.
            val nombre = o.optString("nombre").ifBlank {
                listOf(o.optString("name"), o.optString("lastname"))
                    .filter { it.isNotBlank() }.joinToString(" ")
                    .ifBlank { o.optString("username") }
            }
            Par(
                id = id,
                nombre = nombre,
                avatar = o.optString("avatarUrl").ifBlank { null },
            )
        } catch (e: Exception) {
            Bitacora.e("Puente: contexto ilegible", e)
            null
        }
    }

    companion object {
        /** Nombre con el que se expone el puente en la página. */
        const val NOMBRE = "__viperNativo"
    }
}
