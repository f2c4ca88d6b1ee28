/*
 * Runs a foreground service that keeps the process alive, starts the native radio and watches
 * network and screen changes to call the registered wake-up callback. Screen state and whether
 * someone is listening decide the wake lock: no time limit while the screen is off, 70 s while
 * listening with the screen on, and none otherwise. While the screen is off, a poll runs 20 s
 * after it goes dark and then every 60 s. The companion functions start or stop the service
 * through intents and keep the last channel data so a system restart with a null intent can reuse
 * it.
 */
package mx.jalsanix.viper.radio

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Canales
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.Diag
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.ui.MainActivity

/**
 * Servicio en primer plano: mantiene el proceso vivo cuando se cierra la app o se apaga la
 * pantalla.
 *
 * Con la pantalla apagada toma un candado sin plazo y sondea cada minuto; encendida, solo
 * toma un candado temporal (70 s) mientras alguien escucha.
 */
class RadioService : Service() {

    /**
     * A single lock that is not reference-counted, created on first use and reused by every
     * tomarCandado call.
     */
    private var wake: PowerManager.WakeLock? = null
    private var redCallback: ConnectivityManager.NetworkCallback? = null
    private var pantalla: BroadcastReceiver? = null
    /**
     * Read from isInteractive in onCreate and then updated by the screen receiver. It gates both
     * the poll and the no-limit lock.
     */
    private var pantallaApagada = false
    /**
     * Replaced on every start command. A missing extra gives false, so a restart with a null
     * intent drops the 70 s lock unless the screen is off.
     */
    private var oyendoAhora = false
    /**
     * Reset on each screen-off. It only numbers the poll log lines.
     */
    private var sondeos = 0
    /**
     * Becomes true after the first startForeground that succeeds, so a later failure keeps the
     * service running with the previous notification.
     */
    private var enPrimerPlano = false
    /**
     * The main-looper handler, on which the poll chain and the restart after onTimeout both run.
     */
    private val reloj = Handler(Looper.getMainLooper())

    // Con la pantalla apagada pide un sondeo cada minuto y despierta si la respuesta trae
    // el chat o la radio caídos.
    private val sondear = object : Runnable {
        override fun run() {
            // Returning without reposting ends the chain once the screen is on.
            if (!pantallaApagada) return
            val n = ++sondeos
            // The answer arrives asynchronously. The next poll is posted below without waiting for
            // it, so a slow answer never delays the schedule.
            Registro.sondeo { resp ->
                Diag.evento("sondeo $n (candado=${wake?.isHeld == true}): ${resp ?: "SIN RESPUESTA de la página"}")
                // This is a plain substring test. A null answer counts as up. A body containing
                // "chat":false matches, but "chat": false with a space does not.
                val caido = resp != null &&
                    (resp.contains("\"chat\":false") || resp.contains("\"radio\":false"))
                // Forcing bypasses the 10 s throttle in despertar.
                if (caido) despertar(this@RadioService, "sondeo", forzar = true)
            }
            reloj.postDelayed(this, 60_000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set first, so asegurar and reanimar return early from here until onDestroy.
        corriendo = true
        Diag.evento("servicio: creado")
        RadioNativo.iniciar(this)
        vigilarRed()
        vigilarPantalla()
        LatidoReceiver.programar(this)
        // If the lookup fails, the screen is assumed to be on: no poll and no unlimited lock.
        pantallaApagada = try {
            !((getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive)
        } catch (t: Throwable) { false }
        // The receiver only reports changes, so a service created with the screen already off must
        // start the poll itself.
        if (pantallaApagada) alApagarPantalla()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request is handled before any startForeground. START_NOT_STICKY keeps the system
        // from recreating the service.
        if (intent?.action == ACCION_DETENER) {
            bajar()
            return START_NOT_STICKY
        }
        // Se queda con lo último conocido si no lo mandan (reinicio del sistema con intent nulo).
        if (intent?.hasExtra(EXTRA_CANALES) == true) ultimoCanales = intent.getIntExtra(EXTRA_CANALES, 0)
        if (intent?.hasExtra(EXTRA_NOMBRE) == true) ultimoNombre = intent.getStringExtra(EXTRA_NOMBRE) ?: ""
        // A null intent gives false.
        val oyendo = intent?.getBooleanExtra(EXTRA_OYENDO, false) ?: false
        try {
            val n = notificacion(ultimoCanales, ultimoNombre)
            // From Q on, the media playback foreground type is passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(ID, n)
            }
            enPrimerPlano = true
            Diag.evento("servicio: en primer plano (canales=$ultimoCanales oyendo=$oyendo)")
        } catch (t: Throwable) {
            Bitacora.e("Atento: no se pudo subir el servicio", t)
            Diag.evento("servicio: startForeground FALLÓ: $t")
            // Solo se aborta si no había primer plano vivo.
            if (!enPrimerPlano) { stopSelf(); return START_NOT_STICKY }
        }
        // This must be set before ajustarCandado, which reads it.
        oyendoAhora = oyendo
        ajustarCandado()
        // START_STICKY lets the system recreate the service, possibly with a null intent, which
        // the extras handling above allows for.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Diag.evento("servicio: se quitó la app de recientes; sigue arriba")
        super.onTaskRemoved(rootIntent)
    }

    // Al vencer el tiempo del tipo de primer plano el sistema pide bajarlo: se baja y se
    // vuelve a subir al poco.
    override fun onTimeout(startId: Int, fgsType: Int) {
        Diag.evento("servicio: el sistema pidió bajarlo (tiempo del tipo $fgsType): se vuelve a subir")
        try { stopSelf(startId) } catch (_: Throwable) {}
        // This posts a restart after 1.5 s on the application context. asegurar does nothing if
        // corriendo is still true. onDestroy only removes the poll callbacks, so this post
        // survives the destroy.
        reloj.postDelayed({ asegurar(applicationContext) }, 1500)
    }

    override fun onTimeout(startId: Int) {
        onTimeout(startId, 0)
    }

    private fun ajustarCandado() {
        // Examples: screen off gives 0, which means no limit. Screen on and listening gives 70 000
        // ms. Neither case releases the lock.
        if (pantallaApagada || oyendoAhora) tomarCandado(if (pantallaApagada) 0L else 70_000L)
        else soltarCandado()
    }

    private fun alApagarPantalla() {
        pantallaApagada = true
        Diag.evento("pantalla: apagada → candado")
        ajustarCandado()
        // Removing pending polls first means repeated screen-off broadcasts never run two chains
        // at once.
        sondeos = 0
        reloj.removeCallbacks(sondear)
        reloj.postDelayed(sondear, 20_000)
    }

    /**
     * Notificación del servicio; al tocarla abre el chat.
     */
    private fun notificacion(canales: Int, nombre: String): Notification {
        val abrir = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(Config.CHAT)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Request code ID with FLAG_UPDATE_CURRENT, so each new notification replaces the previous
        // pending intent's data.
        val alTocar = PendingIntent.getActivity(this, ID, abrir,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The name takes precedence. With an empty name and 3 channels, the plural text for 3 is
        // used. With 0 channels, the plain "atento" text is used.
        val texto = when {
            nombre.isNotBlank() -> getString(R.string.rd_notif_canal, nombre)
            canales > 0 -> resources.getQuantityString(R.plurals.rd_notif_canales, canales, canales)
            else -> getString(R.string.rd_notif_atento)
        }
        return NotificationCompat.Builder(this, Canales.CANAL)
            .setSmallIcon(R.drawable.ic_stat_viper)
            .setContentTitle(getString(R.string.rd_notif_titulo))
            .setContentText(texto)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(alTocar)
            .build()
    }

    private fun tomarCandado(ms: Long) {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // Created lazily once and stored in wake. The later calls only acquire again.
            val w = wake ?: pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "viper:atento")
                .apply { setReferenceCounted(false) }.also { wake = it }
            // ms == 0: sin plazo, hasta que se suelte.
            if (ms > 0) w.acquire(ms) else w.acquire()
        } catch (t: Throwable) { Bitacora.e("Atento: sin candado", t); Diag.evento("candado: no se pudo tomar: $t") }
    }

    private fun soltarCandado() {
        // The lock is released only when held. Any failure is ignored.
        try { wake?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
    }

    /**
     * Al volver la red se despierta; con capacidades validadas, la primera vez por red se
     * fuerza el despertar.
     */
    private fun vigilarRed() {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                // Holds the networks currently seen as validated, for this callback only.
                private val conInternet = HashSet<Network>()
                override fun onAvailable(network: Network) {
                    Diag.evento("red: disponible")
                    // This call is not forced, so it is throttled to once every 10 s.
                    despertar(this@RadioService, "red")
                }
                override fun onLost(network: Network) { conInternet.remove(network); Diag.evento("red: PERDIDA") }
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    // Losing validation removes the network, so the next validation forces a
                    // wake-up again.
                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        conInternet.remove(network); return
                    }
                    // add returns true only the first time, so repeated capability updates on the
                    // same validated network do not force again.
                    if (conInternet.add(network)) despertar(this@RadioService, "red", forzar = true)
                }
            }
            // Only networks offering the INTERNET capability are watched.
            val pide = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
            cm.registerNetworkCallback(pide, cb)
            // Stored for unregistering in onDestroy. It stays null if registration threw.
            redCallback = cb
        } catch (t: Throwable) { Bitacora.e("Atento: sin vigilante de red", t) }
    }

    /** El vigilante de pantalla: apagar, encender y desbloquear. */
    private fun vigilarPantalla() {
        try {
            val r = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, i: Intent) {
                    when (i.action) {
                        Intent.ACTION_SCREEN_OFF -> alApagarPantalla()
                        Intent.ACTION_SCREEN_ON -> {
                            alEncenderPantalla()
                            // Screen-on and unlock both call despertar unforced, so an unlock
                            // within 10 s of screen-on is dropped by the throttle.
                            despertar(ctx, "pantalla")
                        }
                        Intent.ACTION_USER_PRESENT -> { Diag.evento("pantalla: desbloqueada"); despertar(ctx, "pantalla") }
                    }
                }
            }
            val f = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                // RECEIVER_NOT_EXPORTED applies from TIRAMISU on. The screen actions are system
                // broadcasts.
                registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED)
            else registerReceiver(r, f)
            pantalla = r
        } catch (t: Throwable) { Bitacora.e("Atento: sin vigilante de pantalla", t) }
    }

    /** Al encender la pantalla: parar el sondeo y reajustar el candado. */
    private fun alEncenderPantalla() {
        pantallaApagada = false
        Diag.evento("pantalla: encendida → sin candado")
        reloj.removeCallbacks(sondear)
        ajustarCandado()
    }

    private fun bajar() {
        Diag.evento("servicio: bajado a propósito")
        // The lock is released before leaving the foreground. stopSelf then leads to onDestroy,
        // which does the remaining cleanup.
        soltarCandado()
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        enPrimerPlano = false
        stopSelf()
    }

    override fun onDestroy() {
        // Cleared first, so asegurar and reanimar can start a new instance from here on.
        corriendo = false
        Diag.evento("servicio: destruido")
        reloj.removeCallbacks(sondear)
        RadioNativo.detener()
        soltarCandado()
        wake = null
        // Unregister failures are ignored, including when registration never succeeded.
        try { redCallback?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) } } catch (_: Throwable) {}
        try { pantalla?.let { unregisterReceiver(it) } } catch (_: Throwable) {}
        // Cancels the latido schedule that onCreate set up.
        LatidoReceiver.cancelar(this)
        super.onDestroy()
    }

    companion object {
        const val ID = 7100
        const val ACCION_DETENER = "mx.jalsanix.viper.radio.DETENER"
        const val EXTRA_CANALES = "canales"
        const val EXTRA_NOMBRE = "nombre"
        const val EXTRA_OYENDO = "oyendo"

        /** true mientras el servicio está vivo. */
        @Volatile var corriendo: Boolean = false
            /**
             * Only this class writes it. Other code can only read it.
             */
            private set

        // Lo último visto se recuerda para no perderlo si el sistema recrea el servicio con
        // intent nulo.
        @Volatile private var ultimoCanales = 0
        @Volatile private var ultimoNombre = ""

        /**
         * The elapsedRealtime of the last accepted wake-up. It is shared by all callers in the
         * process.
         */
        @Volatile private var ultimoDespertar = 0L

        /**
         * Asegura la radio nativa y llama al despertador con un candado breve; sin forzar,
         * como mucho una vez cada 10 s.
         */
        fun despertar(ctx: Context, motivo: String, forzar: Boolean = false) {
            val ahora = SystemClock.elapsedRealtime()
            // Example: the last wake-up was at 100 000 and now is 105 000. The gap of 5 000 is
            // under 10 000, so the call returns. A forced call also updates the timestamp, which
            // restarts the window.
            if (!forzar && ahora - ultimoDespertar < 10_000) return
            ultimoDespertar = ahora
            // The native radio is ensured even when no despertador is registered.
            RadioNativo.asegurar()
            // Without a callback it returns here, with no lock and no log.
            val d = Registro.despertador ?: return
            try {
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                // A new 6 s lock on each call, never stored. Its timeout releases it.
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "viper:despertar").apply {
                    setReferenceCounted(false); acquire(6_000)
                }
            } catch (_: Throwable) {}
            Bitacora.d("Atento: despertar por $motivo")
            Diag.evento("despertar: $motivo")
            // Runs on the caller's thread, which is main for the receivers and whatever thread
            // delivers the poll answer.
            d.invoke(motivo)
        }

        /**
         * Sube (o actualiza) el servicio con los canales y, opcionalmente, el nombre del canal
         * que se oye.
         */
        fun actualizar(ctx: Context, canales: Int, nombre: String?, oyendo: Boolean = false) {
            // A null name becomes "", which notificacion treats as no name and falls back to the
            // channel count.
            val i = Intent(ctx, RadioService::class.java)
                .putExtra(EXTRA_CANALES, canales)
                .putExtra(EXTRA_NOMBRE, nombre ?: "")
                .putExtra(EXTRA_OYENDO, oyendo)
            arrancar(ctx, i)
        }

        /** Sube el servicio si no corre. */
        fun asegurar(ctx: Context) {
            if (corriendo) return
            arrancar(ctx, Intent(ctx, RadioService::class.java))
        }

        /**
         * Reanima el servicio si no corre y había sesión.
         */
        fun reanimar(ctx: Context, motivo: String) {
            if (corriendo) return
            // Any failure reading the store counts as no session, and then nothing starts.
            val hayJwt = try { Registro.almacen.jwt != null } catch (_: Throwable) { false }
            if (!hayJwt) return
            Diag.evento("servicio: no corría; se reanima por $motivo")
            arrancar(ctx.applicationContext, Intent(ctx.applicationContext, RadioService::class.java))
        }

        /** Punto único de arranque, protegido: startForegroundService() puede lanzar. */
        private fun arrancar(ctx: Context, i: Intent) {
            try {
                // ContextCompat uses startForegroundService from O on. The service must then reach
                // startForeground in onStartCommand.
                ContextCompat.startForegroundService(ctx, i)
            } catch (t: Throwable) {
                Bitacora.e("Atento: no se pudo arrancar el servicio", t)
            }
        }

        /** Baja el servicio a propósito. */
        fun detener(ctx: Context) {
            try {
                // Delivered to onStartCommand, which sees ACCION_DETENER and calls bajar before
                // any startForeground.
                ctx.startService(Intent(ctx, RadioService::class.java).setAction(ACCION_DETENER))
            } catch (_: Throwable) {
                // Si no se pudo mandar la orden, se detiene directamente.
                try { ctx.stopService(Intent(ctx, RadioService::class.java)) } catch (_: Throwable) {}
            }
        }
    }
}
