/*
 * Runs a foreground location service: it takes fused location updates, queues each accepted
 * reading on a background thread and uploads the queue to a server whose replies can change the
 * tracking mode or shut the service down. Location callbacks arrive on the main looper in alLeer,
 * which updates the stillness state and may re-request GPS at a new cadence, then posts queueing
 * and the send decision to the fondo handler. enviar runs on fondo and posts mode changes and
 * shutdowns back to the main thread through principal. The companion holds volatile state that
 * other components read (corriendo, ultima, modoActual, motivo). Its entry points store the on/off
 * flag, API, name and mode in Registro.almacen before starting or stopping the service by intent.
 */
package mx.jalsanix.viper.ubicacion

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Canales
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.Diag
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.ui.MainActivity
import org.json.JSONObject

/**
 * Servicio en primer plano que comparte la ubicación: lee el GPS, encola las lecturas
 * y las envía al servidor, que responde con el modo a seguir.
 */
class UbicacionService : Service() {

    /**
     * The thread starts when the service is constructed. Every Posiciones access and every network
     * send goes through fondo, so they run one at a time and off the main thread.
     */
    private val hilo = HandlerThread("viper-ubic").apply { start() }
    private val fondo by lazy { Handler(hilo.looper) }
    /**
     * Work that touches GPS requests, the notification or the service lifecycle runs here: mode
     * changes and bajar coming from enviar, and the delayed shutdown after apagado.
     */
    private val principal = Handler(Looper.getMainLooper())

    private lateinit var fused: FusedLocationProviderClient
    private lateinit var posiciones: Posiciones

    private var enPrimerPlano = false
    private var pidiendo = false
    /**
     * The key has the form "modo|quieto", for example "normal|false". pedir compares it to skip a
     * request that would not change anything.
     */
    private var pedidoCon = ""            // con qué se pidió el GPS (modo+quieto)
    /**
     * This flag changes only when permission is lost or regained, so repintar runs once per change
     * and not on every pedir call.
     */
    private var sinPermiso = false
    private var redCallback: ConnectivityManager.NetworkCallback? = null

    private var nombre = ""

    /**
     * envioProgramado keeps at most one delayed send pending.
     */
    private var envioProgramado = false
    /**
     * ultimoEnvio is the elapsedRealtime of the last successful send. A value of 0 means nothing
     * has been sent yet, which alLeer treats as urgent.
     */
    private var ultimoEnvio = 0L
    /**
     * fallosSeguidos counts consecutive failed sends. It sets the backoff and, while above zero,
     * stops alLeer from sending immediately.
     */
    private var fallosSeguidos = 0
    private var lecturasDesdeEnvio = 0

    // quietud: si no se mueve, el GPS se pide más espaciado
    private var ancla: Location? = null
    /**
     * The value starts at creation time, so the service cannot become still in the first 5 minutes
     * even with no readings.
     */
    private var ultimaMovida = SystemClock.elapsedRealtime()
    private var quieto = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        corriendo = true
        fused = LocationServices.getFusedLocationProviderClient(this)
        posiciones = Posiciones(this)
        // Posted to fondo so it runs before any agregar that later readings post, because the
        // handler delivers messages in order.
        fondo.post { posiciones.cargar() }
        nombre = Registro.almacen.ubicNombre
        // A stored apagado, or any unknown value, starts as normal.
        modoActual = Registro.almacen.ubicModo
            .takeIf { it == MODO_PRECISO || it == MODO_NORMAL } ?: MODO_NORMAL
        vigilarRed()
        Diag.evento("ubic: servicio creado (modo=$modoActual, para «$nombre")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Pause and stop return before startForeground, so they never raise the service to the
        // foreground.
        when (intent?.action) {
            ACCION_PAUSAR -> { pausar(); return START_NOT_STICKY }
            ACCION_DETENER -> {
                motivo = intent?.getStringExtra(EXTRA_MOTIVO) ?: "pagina"
                bajar()
                return START_NOT_STICKY
            }
        }

        intent?.getStringExtra(EXTRA_NOMBRE)?.let { nombre = it }
        // Only the three known modes are accepted; a missing or unknown extra leaves the current
        // mode. apagado is never stored, so a later relaunch resumes the last active mode.
        val pedido = intent?.getStringExtra(EXTRA_MODO)?.takeIf {
            it == MODO_PRECISO || it == MODO_NORMAL || it == MODO_APAGADO
        }
        if (pedido != null && pedido != MODO_APAGADO) {
            modoActual = pedido
            Registro.almacen.ubicModo = pedido
        }

        // The service must be in the foreground before it requests GPS. On failure
        // subirPrimerPlano has already called stopSelf.
        if (!subirPrimerPlano()) return START_NOT_STICKY

        if (pedido == MODO_APAGADO) aplicarApagado("servidor")
        else {
            // Any active mode cancels a shutdown that a previous apagado had scheduled.
            cancelarBajada()
            pedir()
        }
        avisarEstado()
        return START_NOT_STICKY
    }

    /**
     * Sube a primer plano con notificación visible. Si falla pero ya estaba en primer
     * plano, sigue; si no, se baja.
     */
    private fun subirPrimerPlano(): Boolean {
        return try {
            val notif = notificacion()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            else startForeground(ID, notif)
            enPrimerPlano = true
            true
        } catch (e: Throwable) {
            Bitacora.e("Ubicación: no se pudo subir el servicio", e)
            Diag.evento("ubic: startForeground FALLÓ: $e")
            // A service that is already in the foreground keeps running with its existing
            // notification.
            if (enPrimerPlano) {
                true
            } else {
                // sin primer plano previo: se baja
                motivo = "sistema"
                stopSelf()
                false
            }
        }
    }

    // --- notificación ----------------------------------------------------------

    private fun notificacion(): Notification {
        // Tocarla abre la app en el mapa
        val abrir = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(Config.CHAT + "?mapa=1")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The request codes ID and ID+1 keep the two PendingIntents separate, so
        // FLAG_UPDATE_CURRENT does not overwrite one with the other.
        val alTocar = PendingIntent.getActivity(
            this, ID, abrir,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val pausar = PendingIntent.getService(
            this, ID + 1,
            Intent(this, UbicacionService::class.java).setAction(ACCION_PAUSAR),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Order matters: missing permission wins over apagado, and apagado wins over the
        // shared-with name.
        val texto = when {
            sinPermiso -> getString(R.string.ub_notif_sin_permiso)
            modoActual == MODO_APAGADO -> getString(R.string.ub_notif_apagado)
            nombre.isNotBlank() -> getString(R.string.ub_notif_con, nombre)
            else -> getString(R.string.ub_notif_sola)
        }
        return NotificationCompat.Builder(this, Canales.UBIC)
            .setSmallIcon(R.drawable.ic_stat_viper)
            .setContentTitle(getString(R.string.ub_notif_titulo))
            .setContentText(texto)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(alTocar)
            .addAction(0, getString(R.string.ub_pausar), pausar)
            .build()
    }

    private fun repintar() {
        // Skipped when not in the foreground, so no standalone notification appears after bajar
        // has removed it.
        if (!enPrimerPlano) return
        try {
            getSystemService(NotificationManager::class.java)?.notify(ID, notificacion())
        } catch (_: Throwable) {}
    }

    // --- GPS ---------------------------------------------------------------------

    private fun hayPermiso(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Called from onStartCommand, from alLeer on stillness changes and from aplicarModo. Repeated
     * calls with the same mode key do nothing.
     */
    private fun pedir() {
        if (!hayPermiso()) {
            if (!sinPermiso) {
                sinPermiso = true
                Diag.evento("ubic: SIN permiso de ubicación; no se pide GPS")
                repintar()
            }
            return
        }
        if (sinPermiso) {
            sinPermiso = false
            repintar()
        }

        val modo = "$modoActual|$quieto"
        if (pidiendo && modo == pedidoCon) return
        // preciso while moving gives high accuracy every 5 s with no distance filter. Still (in
        // any mode) gives balanced every 120 s with 25 m. normal while moving gives balanced every
        // 30 s with 25 m. The minimum interval is half of each, so preciso gives 2.5 s.
        val (priority, interval, minMeters) = when {
            modoActual == MODO_PRECISO && !quieto -> Triple(Priority.PRIORITY_HIGH_ACCURACY, 5_000L, 0f)
            quieto -> Triple(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 120_000L, 25f)
            else -> Triple(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 30_000L, 25f)
        }
        try {
            // The previous request is removed before the new one is registered, for example when
            // changing from 30 s to 120 s.
            if (pidiendo) fused.removeLocationUpdates(callback)
            val req = LocationRequest.Builder(priority, interval)
                .setMinUpdateIntervalMillis(interval / 2)
                .setMinUpdateDistanceMeters(minMeters)
                .setMaxUpdateDelayMillis(interval)
                .setWaitForAccurateLocation(false)
                .build()
            // Delivery on the main looper means alLeer, and the stillness fields it changes, run
            // on the main thread.
            fused.requestLocationUpdates(req, callback, Looper.getMainLooper())
            pidiendo = true
            pedidoCon = modo
            Diag.evento("ubic: GPS pedido ($modo cada ${interval / 1000}")
        } catch (e: SecurityException) {
            // A later pedir checks permission again and retries.
            sinPermiso = true
            pidiendo = false
            Diag.evento("ubic: el sistema negó el GPS: $e")
            repintar()
        } catch (e: Throwable) {
            Bitacora.e("Ubicación: no se pudo pedir el GPS", e)
            Diag.evento("ubic: pedir GPS falló: $e")
        }
    }

    private fun dejarDePedir() {
        // Clearing pedidoCon makes the next pedir always register again.
        if (!pidiendo) return
        try { fused.removeLocationUpdates(callback) } catch (_: Throwable) {}
        pidiendo = false
        pedidoCon = ""
        Diag.evento("ubic: GPS soltado")
    }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            // One result can batch several locations because of setMaxUpdateDelayMillis. Each one
            // is handled in order.
            for (l in r.locations) alLeer(l)
        }
    }

    // --- lecturas ----------------------------------------------------------------

    private fun alLeer(l: Location) {
        // lecturas con precisión peor que 500 m se descartan
        val precision = if (l.hasAccuracy()) l.accuracy.roundToInt() else null
        // Readings with no accuracy value are kept.
        if (precision != null && precision > 500) return

        val ahora = SystemClock.elapsedRealtime()
        // m/s times 3.6 gives km/h, so 2.5 m/s becomes 9 km/h.
        val velKmh = if (l.hasSpeed()) (l.speed * 3.6f).roundToInt().coerceAtLeast(0) else null
        // The bearing is kept only when speed is unknown or at least 3 km/h. The modulo arithmetic
        // folds it into 0–359: -10 becomes 350, and 359.6 rounds to 360 and becomes 0.
        val rumbo = if (l.hasBearing() && (velKmh == null || velKmh >= 3)) ((l.bearing.roundToInt() % 360) + 360) % 360 else null

        // The wall clock is used when the fix carries no time.
        val lectura = Lectura(l.latitude, l.longitude, precision, velKmh, rumbo, bateria(),
            if (l.time > 0) l.time else System.currentTimeMillis())
        // ultima is the companion's volatile field that estadoJson reads.
        ultima = lectura

        // quietud: se mueve si va a 1 m/s o más, o si se alejó más de 15 m del ancla
        val previa = ancla
        // 1 m/s is 3.6 km/h. Moving more than 15 m from the anchor also counts, even with no
        // speed.
        val seMovio = (l.hasSpeed() && l.speed >= 1.0f) || (previa != null && l.distanceTo(previa) > 15f)
        var salirQuieto = false
        // The first reading only sets the anchor, so it cannot count as moved by distance.
        if (previa == null) { ancla = l; ultimaMovida = ahora }
        if (seMovio) {
            ancla = l; ultimaMovida = ahora
            if (quieto) {
                quieto = false
                salirQuieto = true
                Diag.evento("ubic: se mueve otra vez")
                pedir()              // de vuelta a su cadencia normal
            }
        } else if (!quieto && ahora - ultimaMovida > QUIETO_MS) {
            quieto = true
            Diag.evento("ubic: quieto 5 min → una lectura cada 2 min")
            pedir()
        }

        fondo.post {
            posiciones.agregar(lectura)
            lecturasDesdeEnvio++
            val desdeElUltimo = SystemClock.elapsedRealtime() - ultimoEnvio
            // The send interval is 10 s in preciso while moving and 60 s otherwise. It reads the
            // current quieto when the task runs on fondo.
            val cada = when {
                modoActual == MODO_PRECISO && !quieto -> 10_000L
                else -> 60_000L
            }
            // se envía ya al salir de quieto, la primera vez, si pasó el intervalo
            // o si en modo normal se juntaron 5 lecturas; tras un fallo manda la espera ya programada
            val urgente = salirQuieto ||
                ultimoEnvio == 0L || desdeElUltimo >= cada ||
                    (modoActual != MODO_PRECISO && lecturasDesdeEnvio >= 5)
            // Example: normal mode, 20 s after the last send, third reading, so the send is not
            // urgent and programarEnvio(40_000) is called. After a failure the delay can be
            // negative; it is clamped to 1 s but ignored if a retry is already pending.
            if (urgente && fallosSeguidos == 0) enviar() else programarEnvio(cada - desdeElUltimo)
        }

        // avisar a la página viva
        avisarPagina(lectura)
    }

    /**
     * Battery percentage, or null when the property cannot be read or falls outside 0–100.
     */
    private fun bateria(): Int? {
        try {
            val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val p = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            if (p in 0..100) return p
        } catch (_: Throwable) {}
        return null
    }

    /** Deja un solo envío pendiente. */
    private fun programarEnvio(enMs: Long) {
        if (envioProgramado) return
        envioProgramado = true
        // The delay is clamped to 1–120 s. The flag is cleared by enviarAhora or by a direct
        // enviar.
        fondo.postDelayed(enviarAhora, enMs.coerceIn(1000, 120_000))
    }
    /**
     * Runs on fondo, like every send.
     */
    private val enviarAhora = Runnable { envioProgramado = false; enviar() }

    private fun enviar() {
        // A direct send cancels the pending delayed one, so the same queue is not sent twice in a
        // row.
        fondo.removeCallbacks(enviarAhora)
        envioProgramado = false
        // An empty queue schedules nothing; the next reading starts the cycle again.
        if (posiciones.tamano == 0) return

        val api = (Registro.almacen.ubicApi ?: Config.vozUrl).trimEnd('/')
        if (!api.startsWith("http")) {
            Diag.evento("ubic: sin dirección del servicio; se espera")
            programarEnvio(60_000)
            return
        }
        // The token comes from the in-memory session, then the stored one, and finally from a
        // blocking renewal on this background thread. Any exception counts as no token.
        val token = Registro.sesion.jwt()
            ?: Registro.almacen.jwt
            ?: runCatching { runBlocking { Registro.sesion.renovar() } }.getOrNull()
        if (token == null) {
            Diag.evento("ubic: sin token; se guarda y se reintenta")
            programarEnvio(60_000)
            return
        }

        // 20 s de wakelock para que el envío termine aunque el equipo quiera dormir
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Without reference counting a single release frees the lock. The 20 s timeout frees it
        // even if release is never reached.
        val wl = try {
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "viper:ubic")
                .apply { setReferenceCounted(false); acquire(20_000L) }
        } catch (_: Throwable) { null }
        try {
            // The log reports min(antes, 50) as sent, next to the size that remains.
            val antes = posiciones.tamano
            val r = posiciones.enviar(api, token)
            when {
                r.ok -> {
                    fallosSeguidos = 0
                    ultimoEnvio = SystemClock.elapsedRealtime()
                    lecturasDesdeEnvio = 0
                    val mandadas = antes.coerceAtMost(50)
                    Diag.evento("ubic: enviadas $mandadas (quedan ${posiciones.tamano}) → modo=${r.modo}")
                    // The mode is applied on the main thread because it re-requests GPS and
                    // repaints the notification.
                    r.modo?.let { m -> principal.post { aplicarModo(m) } }   // el servidor manda
                    // Anything left in the queue is sent again after 1.5 s.
                    if (posiciones.tamano > 0) programarEnvio(1_500)         // vaciar rápido lo que queda
                }
                r.codigo == 401 -> {
                    Diag.evento("ubic: 401; se intenta renovar el pase")
                    val nuevo = runCatching { runBlocking { Registro.sesion.renovar() } }.getOrNull()
                    // It retries only if renewal produced a different token; otherwise the service
                    // stops with motivo "sesion". fallosSeguidos is left unchanged.
                    if (nuevo != null && nuevo != token) programarEnvio(2_000)
                    else { motivo = "sesion"; principal.post { bajar() } }
                }
                r.codigo == 402 || r.codigo == 503 -> {
                    // El servidor nos apagó: se guarda apagado y se baja
                    Diag.evento("ubic: ${r.codigo} (${r.error}); se apaga")
                    // Storing the service as off stops asegurar from relaunching it.
                    Registro.almacen.ubicOn = false
                    motivo = if (r.codigo == 402) "plan" else "apagado"
                    principal.post { bajar() }
                }
                r.codigo == 429 -> {
                    // demasiadas peticiones: se reintenta en un minuto
                    fallosSeguidos++
                    programarEnvio(60_000)
                }
                r.red || r.codigo >= 500 -> {
                    // sin red o error del servidor: espera creciente, hasta 2 min
                    fallosSeguidos++
                    val atrasMs = minOf(120_000L, 10_000L shl (fallosSeguidos - 1).coerceIn(0, 4))
                    // Only the first two failures and every tenth one are logged, so a long outage
                    // does not flood the log.
                    if (fallosSeguidos <= 2 || fallosSeguidos % 10 == 0)
                        Diag.evento("ubic: sin red/servidor (${r.codigo} ${r.error}); ${posiciones.tamano} en cola, reintento en ${atrasMs / 1000}")
                    programarEnvio(atrasMs)
                }
                else -> {
                    // rechazo del servidor (4xx): no es fallo de red
                    Diag.evento("ubic: el servidor rechazó un lote (${r.codigo} ${r.error})")
                    // These rejections do not raise fallosSeguidos. The queue is retried in 5 s if
                    // it still holds readings.
                    if (posiciones.tamano > 0) programarEnvio(5_000)
                }
            }
        } finally {
            // Released in finally, so the lock is freed even when the send throws.
            wl?.let { try { if (it.isHeld) it.release() } catch (_: Throwable) {} }
        }
    }

    // --- modos que mandó el servidor -----------------------------------------------

    private fun aplicarModo(m: String) {
        // A repeated apagado does nothing, so it does not restart the 2-minute timer.
        if (m == MODO_APAGADO) {
            if (modoActual != MODO_APAGADO) aplicarApagado("servidor")
            return
        }
        // Any non-apagado mode cancels a pending shutdown, even when the mode itself does not
        // change.
        cancelarBajada()
        if (m == modoActual) return
        Diag.evento("ubic: modo $modoActual$m")
        modoActual = m
        Registro.almacen.ubicModo = m
        pedir()                        // el modo cambia el ritmo
        repintar()
        avisarEstado()
    }

    /** Suelta el GPS ya y baja el servicio a los 2 min si nadie lo vuelve a pedir. */
    private fun aplicarApagado(porQue: String) {
        Diag.evento("ubic: apagado ($porQue): se suelta el GPS; se baja en 2 min si nadie lo pide")
        modoActual = MODO_APAGADO
        dejarDePedir()
        repintar()
        // Removing the callback first keeps a single timer, which counts from the latest apagado.
        principal.removeCallbacks(bajarPorApagado)
        principal.postDelayed(bajarPorApagado, GRACIA_MS)
        avisarEstado()
    }
    /**
     * When it fires, it checks that the mode is still apagado, so a mode that arrived in the
     * meantime keeps the service running.
     */
    private val bajarPorApagado = Runnable { if (modoActual == MODO_APAGADO) { motivo = "nadie"; bajar() } }
    private fun cancelarBajada() { principal.removeCallbacks(bajarPorApagado) }

    /** PAUSA desde la notificación: avisa al servidor (compartir=off) y se baja. */
    private fun pausar() {
        Diag.evento("ubic: PAUSA desde la notificación")
        // Stored as off, so asegurar and server modes (through the companion aplicarModo) will not
        // reopen it.
        Registro.almacen.ubicOn = false
        motivo = "pausa"
        val api = (Registro.almacen.ubicApi ?: Config.vozUrl).trimEnd('/')
        val token = Registro.sesion.jwt() ?: Registro.almacen.jwt
        if (api.startsWith("http") && token != null)
            // el aviso al servidor va en el hilo de fondo
            fondo.post {
                val r = posiciones.compartir(api, token, false)
                Diag.evento("ubic: compartir=off → ${r.codigo}")
            }
        bajar()
    }

    // --- bajada ----------------------------------------------------------------------

    private fun bajar() {
        dejarDePedir()
        cancelarBajada()
        // apagado is set before avisarEstado, so the page sees the stopped state.
        modoActual = MODO_APAGADO
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        enPrimerPlano = false
        avisarEstado()
        // Leads to onDestroy.
        stopSelf()
    }

    override fun onDestroy() {
        corriendo = false
        // motivo is whatever the path that stopped the service last set.
        Diag.evento("ubic: servicio destruido (motivo=$motivo)")
        dejarDePedir()
        principal.removeCallbacks(bajarPorApagado)
        try { redCallback?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) } } catch (_: Throwable) {}
        // Posted before quitSafely, so the queue is saved before the thread stops. Delayed sends
        // that are still pending are dropped.
        fondo.post { posiciones.guardar() }   // la cola se guarda antes de cerrar el hilo
        hilo.quitSafely()
        super.onDestroy()
    }

    // --- red -------------------------------------------------------------------------

    /** Al volver la red, vacía la cola de inmediato. */
    private fun vigilarRed() {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // A new network resets the backoff and sends at once if readings are waiting.
                    fondo.post { if (posiciones.tamano > 0) { fallosSeguidos = 0; enviar() } }
                }
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    // Reacts only after failures, so ordinary capability updates do not trigger
                    // sends.
                    if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                        fondo.post { if (posiciones.tamano > 0 && fallosSeguidos > 0) { fallosSeguidos = 0; enviar() } }
                }
            }
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb,
            )
            redCallback = cb
        } catch (e: Throwable) { Bitacora.e("Ubicación: sin vigilante de red", e) }
    }

    // --- hacia la página viva ------------------------------------------------------------

    private fun avisarPagina(l: Lectura) {
        // The script calls the page function only if it exists. When Registro.aLaPagina is null,
        // nothing is delivered.
        val js = "window.__viperUbicacion && __viperUbicacion(${l.json()})"
        Registro.aLaPagina?.invoke(js)
    }

    private fun avisarEstado() {
        val js = "window.__viperUbicacionEstado && __viperUbicacionEstado(${estadoJson(this)})"
        Registro.aLaPagina?.invoke(js)
    }

    companion object {
        /**
         * Notification id, also used as the base request code for the PendingIntents.
         */
        const val ID = 7300

        const val MODO_PRECISO = "preciso"
        const val MODO_NORMAL = "normal"
        const val MODO_APAGADO = "apagado"

        const val ACCION_PAUSAR = "mx.jalsanix.viper.ubicacion.PAUSAR"
        const val ACCION_DETENER = "mx.jalsanix.viper.ubicacion.DETENER"
        const val EXTRA_MODO = "modo"
        const val EXTRA_NOMBRE = "nombre"
        const val EXTRA_MOTIVO = "motivo"

        private const val QUIETO_MS = 300_000L   // 5 min sin moverse → quieto
        private const val GRACIA_MS = 120_000L   // tras el apagado, 2 min y se baja

        /**
         * Volatile because other components and threads read these fields without a lock.
         */
        @Volatile var corriendo = false
            private set
        @Volatile var ultima: Lectura? = null
            private set
        @Volatile var modoActual: String = MODO_APAGADO
            private set
        @Volatile var motivo: String = ""       // por qué se apagó
            private set

        /** Prende (o relanza) el servicio con el modo pedido; también lo usa [asegurar]. */
        fun arrancar(ctx: Context, api: String?, nombre: String?, modo: String) {
            // Settings are stored before starting, so asegurar and onCreate can read them later.
            // The name is cut to 60 characters, and any mode other than preciso or normal becomes
            // normal.
            val a = Registro.almacen
            a.ubicOn = true
            if (api != null && api.startsWith("http")) a.ubicApi = api.trimEnd('/')
            nombre?.let { a.ubicNombre = it.take(60) }
            val m = modo.takeIf { it == MODO_PRECISO || it == MODO_NORMAL } ?: MODO_NORMAL
            a.ubicModo = m
            val i = Intent(ctx, UbicacionService::class.java).putExtra(EXTRA_MODO, m).putExtra(EXTRA_NOMBRE, a.ubicNombre)
            // startForegroundService obliges the service to call startForeground soon, which
            // onStartCommand does.
            try { ContextCompat.startForegroundService(ctx, i) }
            catch (e: Throwable) {
                Bitacora.e("Ubicación: no se pudo arrancar el servicio", e)
                Diag.evento("ubic: arrancar falló: $e")
            }
        }

        /** Relanza el servicio si quedó encendido y no está corriendo. */
        fun asegurar(ctx: Context) {
            // Does nothing if the service is already running or was switched off.
            if (corriendo || !Registro.almacen.ubicOn) return
            val a = Registro.almacen
            Diag.evento("ubic: asegurar (encendido de antes, modo=${a.ubicModo})")
            arrancar(ctx, a.ubicApi, a.ubicNombre, a.ubicModo)
        }

        /** Aplica un modo que mandó el servidor. */
        fun aplicarModo(ctx: Context, modo: String) {
            // The local off flag wins over any server mode.
            if (!Registro.almacen.ubicOn) {
                // apagado aquí manda: no se reabre lo que se apagó en el equipo
                Diag.evento("ubic: modo $modo del servidor pero está apagado aquí; se ignora")
                return
            }
            if (modo == MODO_APAGADO) {
                if (!corriendo) return
                // Delivered as EXTRA_MODO, so onStartCommand calls aplicarApagado instead of
                // stopping at once.
                try { ContextCompat.startForegroundService(ctx, Intent(ctx, UbicacionService::class.java).putExtra(EXTRA_MODO, MODO_APAGADO)) }
                catch (e: Throwable) { Diag.evento("ubic: no se pudo avisar apagado: $e") }
                return
            }
            arrancar(ctx, Registro.almacen.ubicApi, Registro.almacen.ubicNombre, modo)
        }

        /** Apagado desde la página: se guarda apagado y se detiene el servicio si corre. */
        fun detener(ctx: Context, porQue: String = "pagina") {
            // Stored as off even when the service is not running, so it stays off.
            Registro.almacen.ubicOn = false
            if (!corriendo) return
            try {
                // The stop action carries the reason, which becomes motivo in onStartCommand.
                ctx.startService(Intent(ctx, UbicacionService::class.java)
                    .setAction(ACCION_DETENER).putExtra(EXTRA_MOTIVO, porQue))
            } catch (e: Throwable) {
                // si no se pudo mandar la orden, se detiene a la fuerza
                try { ctx.stopService(Intent(ctx, UbicacionService::class.java)) }
                catch (_: Throwable) {}
            }
        }

        // --- puente a la pestaña ---

        /** "sin_pedir" si aún no se ha pedido el permiso, "negado" si ya se pidió y no está. */
        fun permisoTexto(ctx: Context): String {
            // Returns an empty string when everything is granted, and "sin_fondo" on Android 10
            // and later when background location is missing.
            val granted = (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            if (!granted) return if (Registro.almacen.ubicPermisoPedido) "negado" else "sin_pedir"
            // desde Android 10 hace falta además el permiso de fondo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) return "sin_fondo"
            return ""
        }

        fun estadoJson(ctx: Context): String {
            // ultima is read once, so a concurrent update cannot mix two readings in one JSON
            // object.
            val u = ultima
            return JSONObject()
                .put("on", Registro.almacen.ubicOn)
                .put("corriendo", corriendo)
                .put("permiso", permisoTexto(ctx))
                // sin servicio corriendo, el modo es apagado
                .put("modo", if (corriendo) modoActual else MODO_APAGADO)
                .put("motivo", motivo)
                .put("ultima", if (u == null) JSONObject.NULL
                    else JSONObject().put("lat", u.lat).put("lng", u.lng).put("at", u.at))
                .toString()
        }
    }
}
