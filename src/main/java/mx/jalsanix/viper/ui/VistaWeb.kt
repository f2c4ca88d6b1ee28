/*
 * Sets up a WebView for the app's portal. It applies locked-down settings, registers three
 * JavaScript bridge objects and a bridge script injected at document start, then installs a
 * WebViewClient, a WebChromeClient and a download listener. Anything that needs the Activity, such
 * as opening outside links, runtime permissions, file picking, downloads, progress and the offline
 * overlay, is handed to the Host the caller supplies. esNuestro is the one domain check shared by
 * navigation, geolocation and camera or microphone requests. configurar must run before the first
 * page load, because the interfaces and the document-start script only apply to later loads.
 */
package mx.jalsanix.viper.ui

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.graphics.toArgb
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.lang.ref.WeakReference
import mx.jalsanix.viper.R
import mx.jalsanix.viper.boveda.PuenteScan
import mx.jalsanix.viper.boveda.PuenteWa
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.PuenteJs
import mx.jalsanix.viper.panico.AlertaPanico

/**
 * Configuración del WebView: ajustes, cliente, chrome y descargas.
 *
 * Todo lo que aquí hace falta EJECUTAR se le pide al host por la interfaz
 * [Host], que él implementa.
 */
object VistaWeb {

    /**
     * Ajustes, puente JS, clientes y descargas de [web].
     * No toca el WebView para leer dónde estaba: [Host.paginaLista] trae la URL.
     */
    fun configurar(web: WebView, puente: PuenteJs, host: Host) {
        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        // Lets page audio and video start from script without a user tap.
        s.mediaPlaybackRequiresUserGesture = false
        // Together with overview mode, the page is laid out by its viewport meta tag and zoomed
        // out to fit the screen width.
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.builtInZoomControls = false
        s.displayZoomControls = false
        // Sin acceso a archivos locales ni contenido: nada cruza por debajo de la web
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.allowFileAccessFromFileURLs = false
        s.allowUniversalAccessFromFileURLs = false
        // Nunca se mezcla contenido HTTP en páginas HTTPS.
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Sin ventanas emergentes: cualquier "abrir en nueva ventana" se sirve
        // en la misma vista.
        s.setSupportMultipleWindows(false)
        s.javaScriptCanOpenWindowsAutomatically = false
        // Sufijo propio al final del user agent.
        s.userAgentString = s.userAgentString + Config.UA_SUFIJO
        // Sin oscurecido algorítmico: el portal pinta sus colores, Android no.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            // From API 33 the feature is reported by the framework while the setter still needs
            // the WebView package's support; without it the setter throws.
            try { WebSettingsCompat.setAlgorithmicDarkeningAllowed(s, false) } catch (_: UnsupportedOperationException) {}
        }
        // Fondo oscuro antes de que cargue la página.
        web.setBackgroundColor(Colores.fondo.toArgb())
        // Scrollbar vertical visible y sin efecto de overscroll.
        web.setVerticalScrollBarEnabled(true)
        web.setOverScrollMode(View.OVER_SCROLL_NEVER)

        // The page reaches this object as window.__viperNativo, and only its methods annotated
        // with @JavascriptInterface can be called from script.
        web.addJavascriptInterface(puente, "__viperNativo")
        // Referencia débil al WebView para la alerta de pánico, sin retenerlo.
        AlertaPanico.web = WeakReference(web)

        // This bridge gets only the Context, not the WebView, unlike the scanner bridge below.
        web.addJavascriptInterface(PuenteWa(web.context), "ViperWa")

        // Lector QR nativo.
        web.addJavascriptInterface(PuenteScan(web), "ViperScan")

        // Inyectamos el puente al inicio del documento, antes que cualquier script de página.
        val puenteJs = web.context.resources.openRawResource(R.raw.puente_viper)
            .bufferedReader(Charsets.UTF_8).use { it.readText() }

        // When the feature exists, the script is restricted to frames whose origin is in the
        // Config.ORIGEN_PERMITIDO set and runs before any page script.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(web, puenteJs, setOf(Config.ORIGEN_PERMITIDO))
        } else {
            // Degradación: se inyecta en onPageStarted (algo más tarde, pero sigue siendo temprano).
            Bitacora.e("WebView sin DOCUMENT_START_SCRIPT: el puente puede llegar tarde")
        }

        // Cookies: propias sí; de terceros, nunca.
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // The third-party cookie setting applies per WebView, which is why it takes web while the
        // first-party switch is global.
        cookies.setAcceptThirdPartyCookies(web, false)

        web.webViewClient = object : WebViewClient() {
            /** El marco principal falló: la página de error que termina después no apaga el aviso. */
            private var fallo = false

            override fun shouldOverrideUrlLoading(
                vista: WebView,
                peticion: WebResourceRequest,
            ): Boolean {
                val uri = peticion.url
                // A URI with no host, such as mailto:, fails esNuestro and goes to abrirFuera;
                // returning true cancels the load, so the WebView keeps its current page.
                if (esNuestro(uri)) return false      // dentro del WebView
                host.abrirFuera(uri)                  // lo abre el host fuera del WebView
                return true                           // el WebView se queda donde estaba
            }

            // The WebView calls this off the UI thread; a null result means normal network
            // loading, so any failure in the cache falls back to the network.
            override fun shouldInterceptRequest(vista: WebView, peticion: WebResourceRequest): WebResourceResponse? =
                try {
                    // Si CacheEstatica arroja, se devuelve nulo y la petición va a la red.
                    CacheEstatica.responder(peticion)
                } catch (t: Throwable) {
                    Bitacora.d("CacheEstatica: $t"); null
                }

            override fun onPageStarted(vista: WebView, url: String, favicon: Bitmap?) {
                // The same feature check as in configurar, so the script is evaluated here only
                // when it was not registered for document start; here it runs for whatever URL is
                // starting.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    vista.evaluateJavascript(puenteJs, null)
                }
            }

            override fun onPageFinished(vista: WebView, url: String) {
                // The overlay is cleared before paginaLista, so the host sees the page as online
                // when it learns the new URL; the error page of a failed load leaves it on.
                if (fallo) fallo = false else host.sinConexion(false)
                host.paginaLista(url)
                try {
                    // Persistir las cookies tras cada carga.
                    CookieManager.getInstance().flush()
                } catch (e: Exception) { }
            }

            /**
             * Caída del motor de la página. Devolver true mantiene viva la app;
             * se anota y se avisa al host.
             */
            override fun onRenderProcessGone(
                vista: WebView,
                detalle: RenderProcessGoneDetail,
            ): Boolean {
                // didCrash is false when the system killed the renderer, for example to reclaim
                // memory, rather than the renderer crashing on its own.
                Bitacora.e("WebView: el motor de la página se cayó " +
                    "(crash=${detalle.didCrash()}, prioridad=${detalle.rendererPriorityAtExit()})")
                host.motorCaido()
                // Returning true stops the app from being terminated, but this WebView can no
                // longer be used, so any recovery depends on motorCaido.
                return true   // vimos el fallo: no cierres la app
            }

            override fun onReceivedError(
                vista: WebView,
                peticion: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Solo caídas del main frame, para no disparar por imágenes o stats.
                if (peticion.isForMainFrame) { fallo = true; host.sinConexion(true) }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // Ubicación web: solo para nuestro dominio y si el host la concede.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback,
            ) {
                // The origin arrives as a string such as a scheme plus host; a foreign origin is
                // denied and the retain flag is false, so the denial is not remembered.
                val uri = Uri.parse(origin)
                if (!esNuestro(uri)) {
                    callback.invoke(origin, false, false)
                    return
                }
                // Retain is false here as well, so each new geolocation prompt asks the host again
                // instead of reusing an earlier answer.
                host.pedirUbicacionWeb { listo ->
                    callback.invoke(origin, listo, false)
                }
            }

            // Micrófono y cámara: solo para nuestro dominio. onPermissionRequest
            // obliga a responder (grant/deny), así que todo lo demás se niega.
            override fun onPermissionRequest(peticion: PermissionRequest) {
                val quiereAudio = peticion.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                val quiereVideo = peticion.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                // If reading or checking the origin throws, the request is treated as foreign and
                // denied.
                val nuestra = try { esNuestro(peticion.origin) } catch (t: Throwable) { false }
                // A request for other resources only, such as protected media, has neither capture
                // flag and is denied at once; each path below answers the request exactly once
                // through terminar.
                if (!nuestra || (!quiereAudio && !quiereVideo)) {
                    peticion.deny(); return
                }
                // Pide SOLO lo que la web declaró: video-only NO pide micrófono.
                // Un permiso a la vez: video -> audio -> otorgar.
                when {
                    // The microphone is asked for even if the camera was refused. If video is
                    // refused and audio allowed, terminar grants audio only.
                    quiereVideo && quiereAudio -> host.pedirCamara { video ->
                        host.pedirMicrofono { audio -> terminar(quiereAudio, quiereVideo, peticion, audio, video) }
                    }
                    quiereVideo -> host.pedirCamara { video -> terminar(quiereAudio, quiereVideo, peticion, false, video) }
                    else -> host.pedirMicrofono { audio -> terminar(quiereAudio, quiereVideo, peticion, audio, false) }
                }
            }

            // The grant is the intersection of what the page asked for and what the host allowed;
            // if that intersection is empty, the request is denied.
            private fun terminar(quiereAudio: Boolean, quiereVideo: Boolean, peticion: PermissionRequest, audio: Boolean, video: Boolean) {
                val otorgar = mutableListOf<String>()
                if (quiereAudio && audio) otorgar.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                if (quiereVideo && video) otorgar.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                try {
                    if (otorgar.isEmpty()) peticion.deny() else peticion.grant(otorgar.toTypedArray())
                } catch (t: Throwable) { }
            }

            // Returning true means the host has taken the request, and it must later deliver a
            // result, possibly null, through respuesta, or the page's chooser stays pending.
            override fun onShowFileChooser(
                vista: WebView,
                respuesta: ValueCallback<Array<Uri>?>,
                params: FileChooserParams,
            ): Boolean = host.elegirArchivos(params, respuesta)

            override fun onProgressChanged(vista: WebView, progreso: Int) {
                // The WebView reports load progress from 0 to 100, and it is passed through
                // unchanged.
                host.progreso(progreso)
            }

            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                // Only error-level messages are logged, with their source and line.
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                    Bitacora.d("consola: ${m.message()} (${m.sourceId()}:${m.lineNumber()})")
                // Returning true for every level suppresses the WebView's own console logging.
                return true
            }
        }

        // Las descargas se entregan al host con un nombre sugerido, si se pudo adivinar.
        web.setDownloadListener { url, _, contentDisposition, mime, _ ->
            val nombreSugerido = try {
                // The name is guessed from Content-Disposition, then the URL path, then the MIME
                // type; it is null only when the guess throws.
                URLUtil.guessFileName(url, contentDisposition, mime)
            } catch (e: Exception) {
                null
            }
            host.descargar(url, nombreSugerido, mime)
        }
    }

    // Nuestro dominio o cualquiera de sus subdominios.
    fun esNuestro(uri: Uri): Boolean {
        // Relative URIs and schemes without an authority have no host, so they are never ours.
        val host = uri.host ?: return false
        // The reference host is Config.SITIO's, parsed on each call; if it had no host, every
        // check would fail.
        val nuestro = Uri.parse(Config.SITIO).host ?: return false
        // With reference host H, both "app.H" and "a.b.H" match, while a host that only ends in
        // the same letters without the leading dot does not.
        return host == nuestro || host.endsWith(".$nuestro")
    }

    /**
     * Lo que la vista necesita que le EJECUTEN. Se pide por interfaz para que el
     * cableado del WebView quede desacoplado de cómo cada host resuelve las APIs
     * de Activity.
     */
    interface Host {
        /** Abre fuera del WebView una URL que no es nuestra. */
        fun abrirFuera(uri: Uri)

        /** La página terminó de cargar en [url]. */
        fun paginaLista(url: String)

        /** Avanza la barra de progreso (0..100). */
        fun progreso(porcentaje: Int)

        /** Entrega la descarga al host; [nombreSugerido]/[mime] pueden venir nulos. */
        fun descargar(url: String, nombreSugerido: String?, mime: String?)

        /** Pide el permiso de micrófono y responde por [alTerminar]. */
        fun pedirMicrofono(alTerminar: (Boolean) -> Unit)

        /** Pide el permiso de cámara y responde por [alTerminar]. */
        fun pedirCamara(alTerminar: (Boolean) -> Unit)

        /** El WebView pide la ubicación web; [alTerminar] decide el grant del WebView. */
        fun pedirUbicacionWeb(alTerminar: (Boolean) -> Unit)

        /** Lanza el file picker del SO y responde con sus uris. */
        fun elegirArchivos(params: WebChromeClient.FileChooserParams, respuesta: ValueCallback<Array<Uri>?>): Boolean

        /**
         * Se actualiza el estado de la capa "sin conexión": se enciende con un error
         * del main frame y se apaga cuando una página termina de cargar sin error.
         */
        fun sinConexion(hay: Boolean)

        /** El motor de la página se cayó (onRenderProcessGone); la app sigue viva. */
        fun motorCaido()
    }
}
