package mx.jalsanix.viper.core

import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Sesión apoyada en la sesión de la WebView.
 *
 * Cuando llega un pase nuevo se guarda en el Almacén y se avisa a quien esté
 * escuchando ([cambios]).
 *
 * Orden para conseguir un pase:
 *   1. el del Almacén, si sigue vigente;
 *   2. la cookie chat_token ya presente;
 *   3. si hay quien hable con la página, pedirle a ella que forme el pase
 *      (espera hasta 8 s);
 *   4. sin respuesta de la página: pedirlo sin pantalla con la sesión
 *      existente y, como último recurso, comprobar la sesión por la red.
 * Todo con cerrojo: dos jalones a la vez no piden dos pases.
 */
class SesionWeb(private val almacen: Almacen) : Sesion {

    /**
     * Cuando ya no hay más remedio, y la página está presente, le pido a ella
     * que forme un pase nuevo.
     */
    @Volatile var pedirALaPagina: (() -> Unit)? = null
    private var esperando: CompletableDeferred<String?>? = null

    private val _cambios = MutableStateFlow(almacen.jwt)
    /** Avisa: cambió el pase (nuevo, o se borró porque la sesión caducó). */
    override val cambios: StateFlow<String?> = _cambios.asStateFlow()

    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private val candado = Mutex()

    /** Último pase rechazado por la API. No se regresa a darlo como bueno. */
    @Volatile private var rechazado: String? = null

    /** Recibe el pase que me formó la página. */
    fun recibirDeLaPagina(json: org.json.JSONObject) {
        val token = json.optString("token").takeIf { it.isNotBlank() }
        val expira = json.optLong("expira", 7200L)
        // Solo adopto URLs que empiezan con http y rutas que empiezan con "/".
        json.optString("api").takeIf { it.startsWith("http") }?.let {
            Config.apiChat = it; almacen.apiChat = it
        }
        json.optString("vozUrl").takeIf { it.startsWith("http") }?.let {
            Config.vozUrl = it; almacen.vozUrl = it
        }
        json.optString("vozPath").takeIf { it.startsWith("/") }?.let { Config.vozPath = it }
        if (json.has("vozActiva")) Config.vozActiva = json.optBoolean("vozActiva", true)
        val delChat = json.optJSONObject("chat")
        val perfil = json.optJSONObject("perfil")
        // jalsanix_id: primero el del perfil; si no viene, el primer id
        // positivo de los datos del chat.
        val mid = perfil?.optLong("jalsanix_id", 0L)?.takeIf { it > 0 }
            ?: listOf("jalsanix_id", "user_id", "id")
                .firstNotNullOfOrNull { delChat?.optLong(it, 0L)?.takeIf { v -> v > 0 } }
            ?: 0L
        if (mid > 0) almacen.jalsanixId = mid
        if (token != null) {
            almacen.jwt = token
            // Guardo la vida que informa la página menos un colchón de 2 min
            // (como mínimo 60 s).
            almacen.jwtCaduca = System.currentTimeMillis() +
                (expira - 120L).coerceAtLeast(60L) * 1000L
            _cambios.value = token          // avisa a quien escucha [cambios]
            Bitacora.d("Sesión: token nuevo de la página (mid=$mid)")
        }
        // Despierto a quien estaba esperando el pase (pedirALaPagina).
        esperando?.complete(token)
        esperando = null
    }

    /**
     * Tomo el pase de la cookie chat_token. Devuelve el jwt o null.
     */
    fun refrescarDesdeCookie(): String? {
        val cookies = try {
            CookieManager.getInstance().getCookie(Config.SITIO)
        } catch (e: Exception) {
            null
        } ?: return null
        val token = cookies.split(';')
            .asSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE_PASE=") }
            ?.substringAfter('=')
            ?.takeIf { it.isNotBlank() }
            ?: return null
        // Un pase que la API ya rechazó no se vuelve a dar por bueno.
        if (token == rechazado) return null
        // Si ya lo tengo guardado y vigente, no lo vuelvo a guardar.
        if (token == almacen.jwt && jwt() != null) return token
        // El propio pase trae el id y su vencimiento (payload): lo leo de ahí.
        // Si no hay id lo ignoro.
        val carga = cargaDelPase(token)
        val id = carga?.optLong("id", 0L) ?: 0L
        val exp = carga?.optLong("exp", 0L) ?: 0L
        if (id <= 0L) {
            Bitacora.e("Sesión: el pase de la cookie no trae id; se ignora")
            return null
        }
        almacen.jwt = token
        almacen.jalsanixId = id
        // Vencimiento del pase menos un colchón de 2 min; sin exp, sin caducidad.
        almacen.jwtCaduca = if (exp > 0L) exp * 1000L - 120_000L else 0L
        _cambios.value = token
        Bitacora.d("Sesión: pase tomado de la cookie (mid=$id)")
        // Despierto a quien estaba esperando el pase.
        esperando?.complete(token)
        esperando = null
        return token
    }

    /** Lee la carga del pase (2ª parte del JWT) sin validar la firma. */
    private fun cargaDelPase(token: String): org.json.JSONObject? = try {
        val partes = token.split('.')
        if (partes.size < 2) null else
            org.json.JSONObject(
                String(
                    android.util.Base64.decode(
                        partes[1],
                        android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or
                            android.util.Base64.NO_WRAP,
                    ),
                    Charsets.UTF_8,
                )
            )
    } catch (e: Exception) {
        Bitacora.d("Sesión: no se pudo leer el pase: ${e.message}"); null
    }

    /** Olvida todo: logout o sesión caducada. */
    fun perdida() {
        almacen.olvidarSesion()
        _cambios.value = null
        esperando?.complete(null)
        esperando = null
    }

    override fun jwt(): String? {
        val token = almacen.jwt ?: return null
        // Un pase con caducidad puesta y ya vencida cuenta como sin pase.
        val caduca = almacen.jwtCaduca
        if (caduca > 0 && System.currentTimeMillis() > caduca) return null
        return token
    }

    override fun descartar(rechazado: String?) {
        if (rechazado.isNullOrBlank()) return
        // Lo recuerdo para no volver a tomarlo de la cookie.
        this.rechazado = rechazado
        // Si es el del Almacén, lo doy por vencido ya mismo.
        if (rechazado == almacen.jwt) almacen.jwtCaduca = 1L
    }

    override suspend fun renovar(): String? = candado.withLock {
        // Si el pase sigue vigente, ni pestañeo.
        jwt()?.let { return it }

        // Luego, el pase que ya esté en la cookie.
        refrescarDesdeCookie()?.let { return it }

        // Si hay quien hable con la página, le pido a ella que forme el pase
        // y lo espero hasta 8 s.
        pedirALaPagina?.let { pedir ->
            val espera = CompletableDeferred<String?>()
            esperando = espera
            pedir()
            val token = kotlinx.coroutines.withTimeoutOrNull(8_000) { espera.await() }
            esperando = null
            if (token != null) return token
            Bitacora.d("Sesión: la página no contestó, se va por la red")
        }

        // Sin la página: pedir el pase sin pantalla con la sesión existente y,
        // si tampoco, comprobar la sesión por la red.
        porExclivia() ?: porLaRed()
    }

    override fun jalsanixId(): Long = almacen.jalsanixId

    override fun apiUrl(): String? = Config.apiChat

    override fun vozUrl(): String? = Config.vozUrl

    override fun vozPath(): String? = Config.vozPath

    /**
     * Pido el pase sin abrir la página, usando la sesión EXISTENTE de la
     * WebView: (1) leo la página del chat y saco su testigo de seguridad;
     * (2) POST con ese testigo y la misma cookie; (3) guardo el pase como si
     * viniera de la página.
     *
     * Nadie logueado en la WebView -> no hay sesión que usar -> null.
     */
    private suspend fun porExclivia(): String? = withContext(Dispatchers.IO) {
        val cookies = try {
            CookieManager.getInstance().getCookie(Config.SITIO)
        } catch (e: Exception) {
            null
        }
        // Sin sesión del usuario en la WebView no me invento una.
        if (cookies.isNullOrBlank() || !cookies.contains("EXCLIVIA_SID=")) return@withContext null
        val base = Config.SITIO.trimEnd('/')

        // 1. página del chat: saco el testigo de seguridad (con el campo
        //    oculto _csrf como segunda opción).
        val pagina = try {
            val req = Request.Builder().url(Config.CHAT)
                .header("Cookie", cookies)
                .header("Accept", "text/html")
                .header("User-Agent", "ViperAndroid")
                .build()
            http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string().orEmpty() else "" }
        } catch (e: Exception) {
            Bitacora.e("Sesión: no se pudo renovar sin pantalla", e); return@withContext null
        }
        val token = Regex("""<meta\s+name="csrf-token"\s+content="([^"]+)"""")
            .find(pagina)?.groupValues?.get(1)
            ?: Regex("""name="_csrf"\s+value="([a-f0-9]{32,128})"""")
                .find(pagina)?.groupValues?.get(1)
        if (token == null) {
            Bitacora.d("Sesión: sin pantalla, no se encontró el testigo de seguridad (¿sesión vencida?)")
            return@withContext null
        }

        // 2. el pase, con el testigo.
        val pase = try {
            val req = Request.Builder().url("$base/viper/sesion")
                .post(
                    okhttp3.FormBody.Builder()
                        .add("_csrf", token)
                        .build()
                )
                .header("Cookie", cookies)
                .header("X-CSRF-Token", token)
                .header("X-Requested-With", "XMLHttpRequest")
                .header("Accept", "application/json")
                .header("User-Agent", "ViperAndroid")
                .build()
            http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string().orEmpty() else "" }
        } catch (e: Exception) {
            Bitacora.e("Sesión: no se pudo renovar sin pantalla", e); return@withContext null
        }

        // 3. guardarlo, armado como lo manda la página.
        try {
            val json = org.json.JSONObject(pase)
            val jwt = json.optString("token").takeIf { json.optBoolean("ok", false) && it.isNotBlank() }
                ?: return@withContext null
            recibirDeLaPagina(org.json.JSONObject().apply {
                put("token", jwt)
                put("expira", json.optLong("expires_in", 7200L))
                json.optString("api").takeIf { it.startsWith("http") }?.let { put("api", it) }
                json.optJSONObject("perfil")?.let { put("perfil", it) }
            })
            Bitacora.d("Sesión: pase renovado sin pantalla")
            Diag.evento("sesión: pase renovado SIN pantalla")
            jwt
        } catch (e: Exception) {
            Bitacora.e("Sesión: no se pudo renovar sin pantalla", e); null
        }
    }

    /**
     * Consulto /api/auth/me con las cookies del sitio. Si la sesión sigue
     * viva, tomo el pase de la cookie; si no (401 u otro error), null.
     */
    private suspend fun porLaRed(): String? = withContext(Dispatchers.IO) {
        val cookies = CookieManager.getInstance().getCookie(Config.SITIO)
        if (cookies.isNullOrBlank()) return@withContext null.also {
            Bitacora.d("Sesión: sin cookies, hay que entrar a la app")
        }

        try {
            val url = Config.SITIO.trimEnd('/') + RUTA_YO
            val req = Request.Builder().url(url)
                .header("Cookie", cookies)
                .header("Accept", "application/json")
                .header("User-Agent", "ViperAndroid")
                .build()
            val vive = http.newCall(req).execute().use { r ->
                when {
                    r.code == 401 -> null.also {
                        Bitacora.d("Sesión: el servidor dice que hay que volver a entrar")
                    }
                    else -> r.isSuccessful
                }
            }
            if (vive == true) refrescarDesdeCookie() else null
        } catch (e: Exception) {
            Bitacora.e("Sesión: no se pudo comprobar por la red", e); null
        }
    }

    private companion object {
        const val RUTA_YO = "/api/auth/me"
        const val COOKIE_PASE = "chat_token"
    }
}
