package mx.jalsanix.viper.voz

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Sesion

/**
 * Presencia antes del toque: mientras la app se ve al frente, la señalización está levantada.
 * Al ir al fondo se suelta deliberadamente; el toque de esos casos cae por Firebase.
 *
 * La conexión la decide un mismo punto, [intentar], que pregunta en orden: ¿estás al frente?
 * → ¿ya hay señal, algún timbre en juego, una espera sin pase todavía reciente? → ¿hay red?
 * → si no, conecta. Quienes llaman ahí (ciclo de vida, pase nuevo, red que vuelve, ronda)
 * no llevan lógica de decisión.
 *
 * Si la señal no se ha levantado en [DE_CERO_TRAS_MS], se monta de cero
 * (a lo sumo cada [MINIMO_ENTRE_DE_CERO_MS]).
 *
 * Vive por [Application] y un ámbito propio, no por un ViewModel de pantalla.
 */
class Presencia(
    private val app: Application,
    private val sesion: Sesion,
    private val radio: Radio,
) : DefaultLifecycleObserver {

    /** Lo que la presencia necesita de la señalización. */
    interface Radio {
        /** Montar la señalización sin dejar timbre. */
        fun conectarSenal()
        /** Rehacer la fontanería de cero. Dice si de hecho la rehízo. */
        fun rehacerSenal(): Boolean
        fun senalViva(): Boolean
        /** Hay un timbre en juego y no se debe tocar la señal. */
        fun timbrando(): Boolean
        fun soltarSenal()
    }

    /**
     * El proceso del teléfono está a la vista del usuario (cualquier pantalla). Se lee desde
     * otros hilos → @Volatile.
     */
    @Volatile
    var alFrente: Boolean = false
        private set

    private val principal = Handler(Looper.getMainLooper())
    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var puesta = false
    private var mirandoElPase: Job? = null
    private var ronda: Runnable? = null

    private var sinPaseDesde = 0L
    private var sinSocketDesde = 0L
    /**
     * This starts at zero, so the first rebuild is never held back by MINIMO_ENTRE_DE_CERO_MS.
     */
    private var ultimoDeCero = 0L

    /** Arranca a observar el ciclo de vida y la sesión. Idempotente. */
    fun instalar() {
        // Lifecycle observers must be added on the main thread. Posting also orders this against
        // desmontar.
        principal.post {
            if (puesta) return@post
            puesta = true
            try {
                ProcessLifecycleOwner.get().lifecycle.addObserver(this)
                mirandoElPase = ambito.launch {
                    sesion.cambios.collect { pase ->
                        if (pase.isNullOrBlank()) return@collect
                        sinPaseDesde = 0L
                        intentar()
                    }
                }
            } catch (e: Throwable) {
                // Clearing the flag lets a later instalar() try again.
                puesta = false
                Bitacora.e("Voz: no se pudo instalar la presencia; se sigue sin ella", e)
            }
        }
    }

    /** Deja de observar todo. */
    fun desmontar() {
        principal.post {
            pararRonda()
            dejarDeMirarLaRed()
            mirandoElPase?.cancel()
            mirandoElPase = null
            // removeObserver runs only if instalar actually added the observer.
            if (puesta) ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
            puesta = false
            alFrente = false
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        // This must be set before intentar(), because decidir() returns early while not in the
        // foreground.
        alFrente = true
        sinPaseDesde = 0L
        Bitacora.i("Voz: app a la vista; se marca disponible")
        intentar()
        rondar()
        mirarLaRed()
    }

    override fun onStop(owner: LifecycleOwner) {
        alFrente = false
        pararRonda()
        dejarDeMirarLaRed()
        // Al volver, la caída de la señal se empieza a contar de nuevo.
        sinSocketDesde = 0L
        Bitacora.i("Voz: app al fondo; los toques vuelven a llegar por Firebase")
        try { radio.soltarSenal() } catch (e: Throwable) {
            Bitacora.e("Voz: la presencia falló al soltar el socket", e)
        }
    }

    /** Pide decidir de nuevo en el hilo principal. */
    fun revisar() {
        principal.post { intentar() }
    }

    /** No hay pase: no se intenta conectar durante [ESPERA_SIN_PASE_MS] o hasta que llegue uno. */
    fun sinPase() {
        sinPaseDesde = System.currentTimeMillis()
    }

    internal fun intentar() {
        try { decidir() } catch (e: Throwable) {
            Bitacora.e("Voz: la presencia falló al intentar conectarse", e)
        }
    }

    private fun decidir() {
        if (!alFrente) return
        // A live signal resets the down timer, so only an unbroken outage leads to a rebuild.
        if (radio.senalViva()) { sinSocketDesde = 0L; return }
        if (radio.timbrando()) return
        // Zero means no wait. After sinPase() at time t, nothing connects until t+300 000 ms,
        // unless a new pase clears it.
        if (sinPaseDesde > 0 && System.currentTimeMillis() - sinPaseDesde < ESPERA_SIN_PASE_MS) return
        // A wait that has run out is dropped, so later calls skip the time check.
        sinPaseDesde = 0L
        val ahora = System.currentTimeMillis()
        // Desde cuándo se ve que no hay señal.
        if (sinSocketDesde == 0L) sinSocketDesde = ahora
        if (!hayRed()) { Bitacora.d("Voz: sin red; la presencia espera a que vuelva"); return }
        // De cero solo si la señal lleva demasiado sin levantar y no se rehízo hace poco.
        val caidoElCacharro = ahora - sinSocketDesde > DE_CERO_TRAS_MS
        // Worked example: signal last seen at t=0 and last rebuild at t=−25 s. At t=31 s, 31 000 >
        // 30 000 and 25+31 s > 20 000, so it rebuilds. If rehacerSenal returns false, the && falls
        // through to conectarSenal instead.
        if (caidoElCacharro && ahora - ultimoDeCero > MINIMO_ENTRE_DE_CERO_MS && radio.rehacerSenal()) {
            ultimoDeCero = ahora
            // This restarts the window. The next rebuild can come no sooner than 30 s later, even
            // though the 20 s minimum alone would allow it earlier.
            sinSocketDesde = ahora // darle a la fontanería nueva su ventana de DE_CERO_TRAS_MS antes de rehacer
            Bitacora.i("Voz: la señalización no levantaba; se montó de cero")
        } else {
            radio.conectarSenal()
        }
    }

    /**
     * Si la red activa tiene salida a internet. Si no se puede saber (servicio caído, permiso que
     * falta), se supone que sí la hay.
     */
    private fun hayRed(): Boolean = try {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val red = cm?.activeNetwork
        val capacidades = red?.let { cm?.getNetworkCapabilities(it) }
        capacidades?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    } catch (e: Exception) {
        // Any exception here counts as "there is network", so presence still tries to connect.
        Bitacora.d("Voz: no se pudo mirar la red (${e.message})"); true
    }

    private var mirandoLaRed = false

    /** Cuando vuelve la red, pide revisar la señal. */
    private val ojoDeRed = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(red: Network) { Bitacora.d("Voz: volvió la red"); revisar() }
    }

    private fun mirarLaRed() {
        // Registering the same callback twice throws, so the flag keeps onStart from doing that.
        if (mirandoLaRed) return
        try {
            app.getSystemService(ConnectivityManager::class.java)
                ?.registerDefaultNetworkCallback(ojoDeRed)
            mirandoLaRed = true
        } catch (e: Exception) { Bitacora.d("Voz: no se pudo observar la red (${e.message})") }
    }

    private fun dejarDeMirarLaRed() {
        if (!mirandoLaRed) return
        // The flag is cleared first, so a failed unregister still allows a later registration.
        mirandoLaRed = false
        try {
            app.getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(ojoDeRed)
        } catch (e: Exception) { Bitacora.d("Voz: el observador de red ya no estaba") }
    }

    private fun rondar() {
        // Stopping the old round first keeps repeated onStart calls from stacking rounds.
        pararRonda()
        val r = object : Runnable {
            override fun run() {
                intentar() // decide si toca conectar o montar de cero
                // The round reschedules itself until pararRonda removes it.
                principal.postDelayed(this, RONDA_MS)
            }
        }
        ronda = r
        principal.postDelayed(r, RONDA_MS)
    }

    private fun pararRonda() {
        ronda?.let(principal::removeCallbacks)
        ronda = null
    }

    private companion object {
        /** Cuánto sin señal antes de montarla de cero. */
        const val DE_CERO_TRAS_MS = 30_000L
        /** Cuánto posponer conectar desde que se vio que no hay pase. */
        const val ESPERA_SIN_PASE_MS = 300_000L
        /** Mínimo entre dos montajes de cero. */
        const val MINIMO_ENTRE_DE_CERO_MS = 20_000L
        /** Cada cuánto se revisa si la señal vive. */
        const val RONDA_MS = 30_000L
    }
}
