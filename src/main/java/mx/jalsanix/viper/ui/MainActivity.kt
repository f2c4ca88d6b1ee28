package mx.jalsanix.viper.ui

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import mx.jalsanix.viper.BuildConfig
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bateria
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.Diag
import mx.jalsanix.viper.core.Fallos
import mx.jalsanix.viper.core.PuenteJs
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.core.VolumenRadio
import mx.jalsanix.viper.core.Aparato
import mx.jalsanix.viper.databinding.ActivityMainBinding
import mx.jalsanix.viper.malla.MallaActivity
import mx.jalsanix.viper.push.AvisoMensaje
import mx.jalsanix.viper.radio.AvisoRadio
import mx.jalsanix.viper.radio.RadioNativo
import mx.jalsanix.viper.radio.RadioService
import mx.jalsanix.viper.ubicacion.AvisoUbicacion
import mx.jalsanix.viper.ubicacion.UbicacionService
import mx.jalsanix.viper.update.Actualizador

/**
 * La pantalla principal: el WebView con la web de VIPER + lo que hace falta
 * "nativo" (permisos, abrir archivos, descargas). Todo lo específico de
 * WebView vive en [VistaWeb]; esto cablea la actividad.
 *
 * Por encima del WebView se dibuja [vista.capaNativa] (Compose, [CapaNativa]).
 */
class MainActivity : ComponentActivity(), VistaWeb.Host {

    private lateinit var vista: ActivityMainBinding
    private lateinit var selector: SelectorArchivos

    /** Permisos que se piden desde la capa nativa (la barra de "falta…"). */
    private var pideBateria by mutableStateOf(false)
    private var pideAvisos by mutableStateOf(false)

    /** Un crash de la sesión anterior, si lo hubo, para mostrarlo. */
    private var fallo by mutableStateOf<String?>(null)

    // ---- Estado cargando / sin conexión -----------------------------------
    private var sinRed by mutableStateOf(false)
    private var cargando by mutableStateOf(true)
    /** Sube a true cuando la página ya terminó de cargar (o tras el tope de
     *  tiempo puesto en onCreate). */
    private var pantallaLista by mutableStateOf(false)

    // ---- Callback pendiente del permiso de micrófono (getUserMedia) -------
    private var esperaMicrofono: ((Boolean) -> Unit)? = null
    private var esperaCamara: ((Boolean) -> Unit)? = null
    // ---- Ubicación: lo que pide el BOTÓN de la página ----------------------
    private var esperaUbicacionWeb: ((Boolean) -> Unit)? = null

    /** Apaga la pantalla encendida si la página dejó de renovarla (ver [Registro]). */
    private val soltarPantalla = Runnable {
        try { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        catch (_: Throwable) {}
        Diag.evento("pantalla: se suelta sola (la página no la renovó)")
    }

    private val lanzadorCamara = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido ->
        esperaCamara?.invoke(concedido)
        esperaCamara = null
    }

    private val lanzadorMicrofono = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido ->
        esperaMicrofono?.invoke(concedido)
        esperaMicrofono = null
    }

    /** Vuelve del onboarding; el resultado no se usa. */
    private val volverDelOnboarding =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /** La app vuelve a primer plano: descarta avisos y pide ponerse al día. */
    override fun onResume() {
        super.onResume()
        Diag.evento("actividad: onResume")
        RadioNativo.enFrente = true
        AvisoMensaje.limpiar(this)   // sin avisos viejos colgados
        AvisoRadio.limpiar(this)
        AvisoUbicacion.limpiar(this)
        // La página se pone al día al volver.
        vista.chat.evaluateJavascript("window.__viperDespierta && __viperDespierta('volver')", null)
        // El permiso de "sin restricciones" lo otorga el sistema por su cuenta:
        // si ya lo dio, el aviso desaparece solo al volver.
        if (pideBateria && Bateria.exenta(this)) pideBateria = false
        pideAvisos = !Permisos.concedido(this, Permiso.AVISOS)
    }

    // ---- Vida de la actividad ---------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setTheme(R.style.Tema_Viper)
        vista = ActivityMainBinding.inflate(layoutInflater)
        setContentView(vista.root)

        // Para poder mirar la página con chrome://inspect, solo en las compilaciones de depuración.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        selector = SelectorArchivos(this)
        // La voz se lee CUANDO HABLA (`Registro.voz`), no al nacer.
        val puente = PuenteJs(applicationContext, Registro.sesion) { Registro.voz }
        CacheEstatica.iniciar(applicationContext)   // primero el caché
        VistaWeb.configurar(vista.chat, puente, this)

        // La sesión le pide a la página que se renueve.
        Registro.sesion.pedirALaPagina = {
            runOnUiThread { if (!isFinishing) vista.chat.evaluateJavascript("__viperRenovar && __viperRenovar()", null) }
        }

        // Despierta a la página con un motivo (sin comillas simples, que irían
        // dentro del literal JS).
        Registro.despertador = { motivo ->
            runOnUiThread {
                if (!isFinishing) vista.chat.evaluateJavascript(
                    "window.__viperDespierta && __viperDespierta('${motivo.replace("'", "")}')", null)
            }
        }

        // Se le pregunta su estado a la página; si la respuesta no vuelve en
        // 5 s, se contesta con null. Se contesta una sola vez.
        Registro.sondeo = { alContestar ->
            runOnUiThread {
                if (isFinishing) { alContestar(null) } else {
                    var contesto = false
                    try {
                        vista.chat.evaluateJavascript(
                            "window.__viperEstado ? __viperEstado() : '\"sin __viperEstado\"'") {
                            if (!contesto) { contesto = true; alContestar(it) }
                        }
                    } catch (e: Throwable) { contesto = true; alContestar("error: $e") }
                    vista.chat.postDelayed({ if (!contesto) alContestar(null) }, 5_000)
                }
            }
        }
        // JS a la página SIN esperar respuesta.
        Registro.aLaPagina = { js ->
            runOnUiThread {
                if (!isFinishing) try { vista.chat.evaluateJavascript(js, null) } catch (_: Throwable) {}
            }
        }

        // La página PIDE la ubicación; se le contesta vía __viperUbicacionPermiso.
        Registro.pedirUbicacion = { pedirUbicacion() }

        // La página pide mantener la pantalla encendida.
        // Con tope: si la página deja de renovar, la pantalla se suelta sola.
        Registro.pantallaDespierta = { on ->
            runOnUiThread {
                vista.chat.removeCallbacks(soltarPantalla)
                if (on && !isFinishing) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    vista.chat.postDelayed(soltarPantalla, 120_000L)
                } else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        Diag.evento(
            "actividad creada (restaurada=${savedInstanceState != null}); " +
            "avisos permitidos=${Permisos.concedido(this, Permiso.AVISOS)}; " +
            "ubicación=${UbicacionService.permisoTexto(this)}")

        montarCapaNativa()
        // Fallback de robustez: si el WebView nunca dispara onPageFinished,
        // la pantalla se da por lista igual.
        vista.chat.postDelayed({ pantallaLista = true }, 20_000)
        atrasComoEnLaWeb()

        // Si la intención trae un enlace nuestro se abre ese; si no, el chat.
        if (savedInstanceState == null) {
            val destino = intent?.data?.takeIf { VistaWeb.esNuestro(it) }?.toString()
                ?: Config.CHAT
            vista.chat.loadUrl(destino)
        } else {
            // Si restaurar falla o no devuelve nada, se carga el chat de cero.
            try {
                val restaurada = vista.chat.restoreState(savedInstanceState)
                if (restaurada == null) vista.chat.loadUrl(Config.CHAT)
            } catch (error: Throwable) {
                Bitacora.e("WebView: no se pudo restaurar", error)
                vista.chat.loadUrl(Config.CHAT)
            }
        }

        // BIENVENIDA: mientras no se haya hecho, se muestra el onboarding.
        if (!Registro.almacen.onboardingHecho) {
            vista.chat.post { volverDelOnboarding.launch(Intent(this, OnboardingActivity::class.java)) }
        }

        // Entrar/Salir prende o apaga los servicios que dependen de la sesión.
        lifecycleScope.launch {
            Registro.sesion.cambios.collect { token ->
                if (token != null) {
                    Aparato.sincronizar(this@MainActivity, Registro.sesion)
                    RadioService.asegurar(this@MainActivity)
                    UbicacionService.asegurar(this@MainActivity)
                    revisarBateria()
                } else {
                    RadioService.detener(this@MainActivity)
                    UbicacionService.detener(this@MainActivity, "sesion")
                }
            }
        }

        // Al abrir, mira si hay versión nueva (en silencio).
        lifecycleScope.launch { Actualizador(this@MainActivity).revisarEnSilencio() }
    }

    /**
     * Avisa lo que falta para que el radio/la ubicación sobrevivan: las
     * notificaciones y la exención de batería.
     * "Más tarde" calma una semana — no se repite en cada apertura.
     */
    private fun revisarBateria() {
        pideAvisos = !Permisos.concedido(this, Permiso.AVISOS)
        if (Bateria.exenta(this)) { pideBateria = false; return }
        val ahora = System.currentTimeMillis()
        val luego = Registro.almacen.bateriaLuego
        pideBateria = luego == 0L || ahora - luego > 604_800_000L   // una semana
        // El diálogo del sistema se ofrece una vez cada dos semanas.
        val pedida = Registro.almacen.bateriaPedida
        if (pedida == 0L || ahora - pedida > 1_209_600_000L) {   // dos semanas
            Registro.almacen.bateriaPedida = ahora
            vista.chat.postDelayed({ if (!isFinishing && !Bateria.exenta(this)) Bateria.pedir(this) }, 1500)
        }
    }

    /** Pinta (o repinta) la capa nativa con el estado actual. */
    private fun montarCapaNativa() {
        // Un crash de la sesión anterior, si hubo: se recoge, se reporta y se
        // muestra.
        fallo = Fallos.recoger(this)
        fallo?.let { Fallos.reportar(it, "${Config.vozUrl.trimEnd('/')}/voz/fallo") }
        vista.capaNativa.setContent {
            TemaViper {
                CapaNativa(
                    Registro.voz,
                    sinRed = sinRed,
                    cargando = cargando,
                    pantallaLista = pantallaLista,
                    alReintentar = { sinRed = false; vista.chat.reload() },
                    fallo = fallo,
                    alCerrarFallo = { fallo = null },
                    pideBateria = pideBateria,
                    pideAvisos = pideAvisos,
                    alAvisos = ::abrirAjustesDeAvisos,
                    alActivarBateria = { Bateria.pedir(this) },
                    alDespues = { Registro.almacen.bateriaLuego = System.currentTimeMillis(); pideBateria = false },
                    // Solo en equipos con inicio automático aparte el aviso
                    // trae su propio botón directo.
                    alInicioAutomatico = if (Bateria.pideInicioAutomatico()) {
                        { Bateria.abrirInicioAutomatico(this) }
                    } else null,
                    // Abre la malla.
                    alAbrirMalla = {
                        try {
                            startActivity(Intent(this@MainActivity, MallaActivity::class.java))
                        } catch (e: Throwable) {
                            Bitacora.e("No se pudo abrir la malla", e)
                        }
                    },
                )
            }
        }
    }

    /** Atrás navega la web; al terminar el historial, mandamos la app al fondo. */
    private fun atrasComoEnLaWeb() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (vista.chat.canGoBack()) vista.chat.goBack() else moveTaskToBack(true)
            }
        })
    }

    // Llega cuando la app ya estaba abierta: si trae un enlace nuestro, la
    // llevamos ahí.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        AvisoMensaje.limpiar(this)
        AvisoRadio.limpiar(this)
        AvisoUbicacion.limpiar(this)
        intent.data?.takeIf { VistaWeb.esNuestro(it) }?.let { vista.chat.loadUrl(it.toString()) }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return super.dispatchKeyEvent(event)
    }

    /** Guarda las cookies a disco al salir al fondo. */
    override fun onStop() {
        super.onStop()
        Diag.evento("actividad: onStop")
        try { CookieManager.getInstance().flush() } catch (_: Exception) {}
    }

    /** Abre los ajustes de avisos de la app; si no se puede, sus detalles. */
    fun abrirAjustesDeAvisos() {
        try {
            startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                .putExtra("android.provider.extra.APP_PACKAGE", packageName))
        } catch (e: Throwable) {
            try {
                startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:$packageName")))
            } catch (_: Throwable) {}
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        vista.chat.saveState(outState)   // historial vivo del WebView
    }

    override fun onPause() {
        super.onPause()
        Diag.evento("actividad: onPause")
        RadioNativo.enFrente = false   // desde aquí el sonido ya no sube a la página
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        Diag.evento("actividad: onDestroy (finishing=$isFinishing)")
        selector.cancelar()
        VolumenRadio.devolver(applicationContext)
        Registro.sesion.pedirALaPagina = null
        Registro.despertador = null
        Registro.sondeo = { it(null) }
        Registro.aLaPagina = null
        Registro.pedirUbicacion = null
        Registro.pantallaDespierta = null
        try { vista.chat.removeCallbacks(soltarPantalla) } catch (_: Throwable) {}
        super.onDestroy()
    }

    // ---- Ubicación ------------------------------------------------------------

    /**
     * La página la pide: si ya está concedida, se la contestamos en el acto
     * (antes se explica el permiso de fondo si falta); si no, la pedimos AQUÍ.
     */
    private fun pedirUbicacion() {
        if (Permisos.tieneUbicacion(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Permisos.tieneUbicacionFondo(this)) {
                explicarUbicacionFondo()
            } else contestarPermisoUbicacion(true)
            return
        }
        lanzadorUbicacion.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    /**
     * Segundo peldaño: se explica por qué hace falta la ubicación en segundo
     * plano antes de pedirla. Cualquier salida contesta a la página.
     */
    private fun explicarUbicacionFondo() {
        if (isFinishing) { contestarPermisoUbicacion(true); return }
        try {
            AlertDialog.Builder(this)
                .setTitle(R.string.ub_fondo_titulo)
                .setMessage(R.string.ub_fondo_texto)
                .setPositiveButton(R.string.ub_fondo_btn) { _, _ ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        lanzadorUbicacionFondo.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    else contestarPermisoUbicacion(true)
                }
                .setNegativeButton(R.string.ob_ahora_no) { _, _ -> contestarPermisoUbicacion(true) }
                .setOnCancelListener { contestarPermisoUbicacion(true) }
                .show()
        } catch (e: Throwable) {
            Bitacora.e("Ubicación: no se pudo explicar el permiso de fondo", e)
            contestarPermisoUbicacion(true)
        }
    }

    private val lanzadorUbicacion = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        // Primer pedido hecho (se recuerda SIEMPRE, con respuesta o sin ella).
        Registro.almacen.ubicPermisoPedido = true
        val ok = r[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                 r[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        Diag.evento("permiso ubicación: ${if (ok) "concedido" else "NEGADO"}")
        // Concedió el uso normal: ahora el fondo, si falta.
        if (!ok) contestarPermisoUbicacion(false)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Permisos.tieneUbicacionFondo(this))
            explicarUbicacionFondo()
        else contestarPermisoUbicacion(true)
    }

    private val lanzadorUbicacionFondo = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido ->
        Diag.evento("permiso ubicación en segundo plano: ${if (concedido) "concedido" else ""}")
        // Se conceda o no el fondo, el uso normal ya está: se contesta que sí.
        contestarPermisoUbicacion(true)
    }

    /** Le contesta a la página (que se quedó esperando) QUÉ quedó concedido. */
    private fun contestarPermisoUbicacion(ok: Boolean) {
        val permiso = UbicacionService.permisoTexto(this)
        runOnUiThread {
            if (!isFinishing) vista.chat.evaluateJavascript(
                "window.__viperUbicacionPermiso && __viperUbicacionPermiso($ok, '$permiso')", null)
        }
        // Con el permiso en mano, se prende el servicio si la ubicación está activada.
        if (ok && Registro.almacen.ubicOn)
            UbicacionService.asegurar(this)
    }

    // ---- VistaWeb.Host ------------------------------------------------------

    /** getUserMedia pide el micrófono: lo concedemos si ya lo tenemos; si no, lo
     *  pedimos aquí (desde la actividad se muestra) y avisamos al JS después. */
    override fun pedirMicrofono(alTerminar: (Boolean) -> Unit) {
        if (Permisos.concedido(this, Permiso.MICROFONO)) { alTerminar(true); return }
        esperaMicrofono?.invoke(false)   // destrabar la petición previa (no se queda colgada)
        esperaMicrofono = alTerminar
        // Un aviso antes del diálogo del sistema.
        try {
            Toast.makeText(this, R.string.mic_elige_en_uso,
                Toast.LENGTH_LONG).show()
        } catch (_: Throwable) {}
        lanzadorMicrofono.launch(Manifest.permission.RECORD_AUDIO)
    }

    /** Solicitud del WebView/JS. Pedimos la cámara aquí (desde la actividad se
     * muestra el diálogo) y avisamos al JS para que getUserMedia continúe. */
    override fun pedirCamara(alTerminar: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            alTerminar(true)
            return
        }
        esperaCamara?.invoke(false)   // destrabar la petición previa (no se queda colgada)
        esperaCamara = alTerminar
        try {
            lanzadorCamara.launch(Manifest.permission.CAMERA)
        } catch (e: Throwable) {
            esperaCamara = null
            alTerminar(false)   // sin activity result disponible, denegar de una
        }
    }

    /** La página pide la ubicación: ya concedida, se la contestamos al tiro;
     *  si no, la pedimos. */
    override fun pedirUbicacionWeb(alTerminar: (Boolean) -> Unit) {
        if (Permisos.tieneUbicacion(this)) { alTerminar(true); return }
        esperaUbicacionWeb?.invoke(false)
        esperaUbicacionWeb = alTerminar
        lanzadorUbicacionWeb.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    private val lanzadorUbicacionWeb = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        val ok = r[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                 r[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        Diag.evento("permiso ubicación (página): ${if (ok) "concedido" else "NEGADO"}")
        esperaUbicacionWeb?.invoke(ok)
        esperaUbicacionWeb = null
    }

    override fun abrirFuera(uri: Uri) {
        try { startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (e: Exception) { Toast.makeText(this, R.string.err_sin_navegador, Toast.LENGTH_SHORT).show() }
    }

    override fun elegirArchivos(params: WebChromeClient.FileChooserParams, respuesta: ValueCallback<Array<Uri>?>): Boolean =
        selector.abrir(params, respuesta)

    override fun descargar(url: String, nombreSugerido: String?, mime: String?) {
        try {
            val peticion = DownloadManager.Request(Uri.parse(url))
            // Cookie para que los enlaces autenticados de VIPER se bajen logueados.
            CookieManager.getInstance().getCookie(url)?.let { peticion.addRequestHeader("Cookie", it) }
            peticion.setMimeType(mime)
            peticion.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            peticion.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombreSugerido ?: "viper_${System.currentTimeMillis()}")
            getSystemService(DownloadManager::class.java).enqueue(peticion)
            Toast.makeText(this, R.string.descarga_empezo, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Bitacora.e("No se pudo descargar", e)
            Toast.makeText(this, R.string.descarga_fallo, Toast.LENGTH_SHORT).show()
        }
    }

    override fun progreso(porcentaje: Int) {
        cargando = porcentaje < 100
        vista.barra.progress = porcentaje
        vista.barra.visibility = if (porcentaje in 1..99) View.VISIBLE else View.GONE
    }

    override fun sinConexion(hay: Boolean) {
        sinRed = hay   // la capa nativa muestra/oculta la tarjeta sola
    }

    override fun motorCaido() {
        if (isFinishing) return
        Fallos.reportar(
            "WebView: el motor de la página se cayó (sin memoria) en " +
                "${Build.MANUFACTURER} ${Build.MODEL}; se recrea la pantalla",
            "${Config.vozUrl.trimEnd('/')}/voz/fallo")
        // Diferirlo un tick: el WebView muerto no debe reconstruirse en su propio callback.
        vista.chat.post { if (!isFinishing) recreate() }
    }

    override fun paginaLista(url: String) {
        cargando = false
        // Pequeño margen tras terminar la carga antes de dar la pantalla por lista.
        vista.chat.postDelayed({ pantallaLista = true }, 700)
        // Telemetría del caché de estáticos.
        Diag.evento("página lista · estáticos: ${CacheEstatica.resumen()}")
        // Se relee la sesión desde la cookie; si no hay y la página es la de
        // entrar, la sesión se da por perdida.
        val pase = Registro.sesion.refrescarDesdeCookie()
        if (pase == null && (url.contains("/login") || url.contains("/entrar"))) {
            Bitacora.d("Sesión: la pantalla de entrar está a la vista")
            Registro.sesion.perdida()
        }
    }
}
