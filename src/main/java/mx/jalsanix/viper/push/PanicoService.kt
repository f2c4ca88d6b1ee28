/*
 * Runs a foreground service that shows a remote panic alert and plays a looping alarm with
 * vibration until it is stopped or its time limit runs out. The companion's iniciar and detener
 * are the entry points: iniciar puts the alert fields into an Intent and starts the service, and
 * detener stops it only for the matching alert. onStartCommand builds the notification, enters the
 * foreground, records the alert id in the shared field actual, starts the sound once, and re-arms
 * a six-minute timer. onDestroy undoes every side effect: it stops the player, cancels the
 * vibration, releases the wake lock and restores the alarm volume.
 */
package mx.jalsanix.viper.push

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Canales
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.Diag
import mx.jalsanix.viper.ui.MainActivity

/**
 * Pánico remoto: servicio en primer plano que muestra el aviso y hace sonar
 * la alarma (canal de alarma a tope, realce de ganancia y vibración) hasta que
 * se detiene o se acaba el plazo.
 */
class PanicoService : Service() {

    companion object {
        private const val EXTRA_ID = "id"
        private const val EXTRA_NOMBRE = "nombre"
        private const val EXTRA_DOMICILIO = "domicilio"
        private const val EXTRA_COLONIA = "colonia"
        private const val EXTRA_TEXTO = "texto"
        private const val ACCION_ABRIR = "mx.jalsanix.viper.PANICO_ABRIR"
        private const val NOTIF_ID = 47110
        /** Plazo tras el que el servicio se detiene solo si no se renueva. */
        private const val VIDA_MS = 6 * 60_000L
        /** Ganancia extra del realce, en milibeles (+9 dB). */
        private const val GANANCIA_MB = 900

        /**
         * Id of the alert now sounding, or 0 when none is. It lives in the companion so that
         * detener can read it without a service instance. It is volatile because the service
         * writes it while callers of detener may read it from other threads.
         */
        @Volatile private var actual: Long = 0

        /**
         * Failures are logged rather than thrown, so a push handler that calls this never crashes
         * when the platform refuses to start the service.
         */
        fun iniciar(ctx: Context, id: Long, nombre: String, domicilio: String, colonia: String, texto: String) {
            Diag.evento("PANICO push recibido id=$id")
            try {
                val i = Intent(ctx, PanicoService::class.java)
                    .putExtra(EXTRA_ID, id)
                    .putExtra(EXTRA_NOMBRE, nombre)
                    .putExtra(EXTRA_DOMICILIO, domicilio)
                    .putExtra(EXTRA_COLONIA, colonia)
                    .putExtra(EXTRA_TEXTO, texto)
                // startForegroundService obliges the service to call startForeground soon after it
                // starts, which onStartCommand does before any audio work.
                ContextCompat.startForegroundService(ctx, i)
            } catch (e: Throwable) {
                Bitacora.e("Pánico: no se pudo arrancar el servicio", e)
                Diag.evento("PANICO no se pudo arrancar el servicio → ${e.javaClass.simpleName}: ${e.message}")
            }
        }

        fun detener(ctx: Context, id: Long) {
            try {
                // Solo se suelta la alarma correcta. Un push viejo no tumba a la vigente.
                if (id <= 0 || actual == 0L || id == actual) {
                    // Example: with actual=12, detener(ctx, 9) leaves the alarm running, while
                    // detener(ctx, 12), detener(ctx, 0) or a call when nothing is sounding all
                    // stop it.
                    ctx.stopService(Intent(ctx, PanicoService::class.java))
                }
            } catch (e: Throwable) { Bitacora.e("Pánico: no se pudo detener", e) }
        }
    }

    private var player: MediaPlayer? = null
    private var realce: LoudnessEnhancer? = null
    private var wake: PowerManager.WakeLock? = null
    /**
     * A value of -1 means the alarm volume was never read, and onDestroy then leaves the volume
     * unchanged.
     */
    private var volumenAntes = -1
    private val reloj = Handler(Looper.getMainLooper())

    /**
     * Posted on the main looper with a VIDA_MS delay (6 × 60,000 = 360,000 ms). Each new start
     * removes it and posts it again, so the deadline counts from the latest alert.
     */
    private val acabar = Runnable {
        Bitacora.d("Pánico: se acabó el plazo sin renovarse")
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun fallo(texto: String, e: Throwable? = null) {
        Bitacora.e(texto, e)
        Diag.evento("PANICO $texto" + (e?.let { " → ${it.javaClass.simpleName}: ${it.message}" } ?: ""))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification button comes back through here. It only opens the chat and leaves any
        // sound that is playing running.
        if (intent?.action == ACCION_ABRIR) {
            abrirApp(intent.getLongExtra(EXTRA_ID, 0))
            // If no sound is playing, nothing else keeps the service alive, so it stops itself.
            if (player == null) stopSelf()
            return START_NOT_STICKY
        }
        // A null intent yields id 0, and the text fields become empty strings through orEmpty.
        val id = intent?.getLongExtra(EXTRA_ID, 0) ?: 0
        Diag.evento("PANICO servicio: arranca id=$id")
        val nombre = intent?.getStringExtra(EXTRA_NOMBRE).orEmpty()
        val dom = intent?.getStringExtra(EXTRA_DOMICILIO).orEmpty()
        val colonia = intent?.getStringExtra(EXTRA_COLONIA).orEmpty()
        val texto = intent?.getStringExtra(EXTRA_TEXTO).orEmpty()

        val n = notificacion(id, nombre, dom, colonia, texto)
        try {
            // En Android 10+ hay que declarar el tipo para poder sonar en segundo plano.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(NOTIF_ID, n)
            }
        } catch (e: Throwable) {
            // A failure to enter the foreground is only logged, and the service still goes on to
            // set the id and start the sound.
            fallo("no se pudo pasar a primer plano", e)
        }
        Diag.evento("PANICO servicio: en primer plano")
        // This is set on every start, so a newer alert replaces the id that detener compares
        // against.
        actual = id

        // Un pánico nuevo que llega mientras otro suena NO rehace todo el audio:
        // se actualiza la caja y la cuenta, pero el timbre ya está corriendo.
        if (player == null) arrancaSonido()

        reloj.removeCallbacks(acabar)
        reloj.postDelayed(acabar, VIDA_MS)
        // The wake lock is renewed with the deadline.
        try { wake?.acquire(VIDA_MS) } catch (e: Throwable) {}
        return START_NOT_STICKY
    }

    private fun arrancaSonido() {
        try {
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            // Canal de alarma (STREAM_ALARM) a tope. Se guarda el volumen de antes
            // para devolverlo al apagar.
            try {
                // The level is saved before the volume is raised, so onDestroy can put it back. A
                // restart after a playback error keeps the level saved the first time.
                if (volumenAntes < 0) volumenAntes = am.getStreamVolume(AudioManager.STREAM_ALARM)
                am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
            } catch (e: Throwable) { fallo("no se pudo subir el volumen de alarma", e) }

            val atributos = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // A fresh audio session id is generated so the LoudnessEnhancer below attaches only to
            // this player. create returns null if it cannot prepare the resource.
            val mp = MediaPlayer.create(applicationContext, R.raw.radio_alerta, atributos, am.generateAudioSessionId())
            if (mp != null) {
                mp.isLooping = true
                mp.setVolume(1f, 1f)
                // LoudnessEnhancer sube la ganancia de la señal por arriba del volumen
                // tope del canal.
                realce = try {
                    // If the effect cannot be created, realce stays null and the alarm plays at
                    // plain stream volume.
                    LoudnessEnhancer(mp.audioSessionId).apply {
                        setTargetGain(GANANCIA_MB)
                        enabled = true
                    }
                } catch (e: Throwable) { null }
                // Si falla la reproducción, se libera el reproductor.
                mp.setOnErrorListener { p, _, _ ->
                    try { p.release() } catch (e: Throwable) {}
                    player = null
                    try { realce?.release() } catch (e: Throwable) {}
                    realce = null
                    true
                }
                mp.start()
                player = mp
                Diag.evento("PANICO suena: timbre=${am.ringerMode} alarma=${am.getStreamVolume(AudioManager.STREAM_ALARM)}/${am.getStreamMaxVolume(AudioManager.STREAM_ALARM)} reproduciendo=${mp.isPlaying}")
            } else {
                fallo("no se pudo crear el reproductor")
            }

            // Mantiene la CPU despierta mientras dure el plazo.
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // The lock is not reference-counted, so the single release in onDestroy frees it. The
            // acquire timeout of VIDA_MS also frees it on its own when the time limit ends.
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "viper:panico").apply {
                setReferenceCounted(false)
                acquire(VIDA_MS)
            }

            // Vibración con los atributos de alarma; el patrón se repite desde el
            // inicio hasta que se cancela al destruir el servicio.
            val vib = getSystemService(VIBRATOR_SERVICE) as? Vibrator
            if (vib != null && vib.hasVibrator()) {
                // The pattern, in milliseconds, alternates off and on: 0 before starting, then
                // three 700 buzzes separated by 250 pauses, then a 900 pause. That makes a 3,500
                // ms cycle, and the repeat index 0 loops it from the first element.
                val onda = VibrationEffect.createWaveform(longArrayOf(0, 700, 250, 700, 250, 700, 900), 0)
                @Suppress("DEPRECATION")
                vib.vibrate(onda, atributos)
            }
        } catch (e: Throwable) { fallo("no se pudo tocar", e) }
    }

    private fun notificacion(id: Long, nombre: String, dom: String, colonia: String, texto: String): Notification {
        val quien = if (nombre.isBlank()) getString(R.string.pn_alguien) else nombre

        // Abrir la conversación del pánico mediante el deep link de Config.CHAT.
        val abrir = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            // The panic id goes into the query string of the chat deep link, so the activity can
            // open that conversation.
            data = Uri.parse(Config.CHAT + "?panico=$id")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Request codes 0 and 1 keep this PendingIntent and the button's PendingIntent distinct.
        // FLAG_UPDATE_CURRENT replaces their extras, so the id from the latest alert wins.
        val alTocar = PendingIntent.getActivity(
            this, 0, abrir, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Botón que pasa por el servicio para abrir el chat; el sonido vive en el
        // servicio, no en la caja.
        val abrirBoton = PendingIntent.getService(
            this, 1,
            Intent(this, PanicoService::class.java).setAction(ACCION_ABRIR).putExtra(EXTRA_ID, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Example: dom "Calle 5" with texto "" gives "Calle 5", and both values together give
        // "Calle 5 · texto". When both are blank, the generic pn_texto string is used instead.
        val detalle = listOf(dom, texto).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { getString(R.string.pn_texto) }

        return NotificationCompat.Builder(this, Canales.PANICO)
            .setSmallIcon(R.drawable.ic_stat_viper)
            .setContentTitle(getString(R.string.pn_titulo, quien))
            .setContentText(detalle)
            .setSubText(colonia.ifBlank { null })
            .setStyle(NotificationCompat.BigTextStyle().bigText("$detalle\n${getString(R.string.pn_texto)}"))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(alTocar)
            // Mostrarla como alerta a pantalla completa.
            .setFullScreenIntent(alTocar, true)
            .addAction(0, getString(R.string.pn_abrir), abrirBoton)
            // Contenido completo visible también en la pantalla de bloqueo.
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setWhen(System.currentTimeMillis())
            .build()
    }

    /** Solo abre la app en el chat. */
    private fun abrirApp(id: Long) {
        try {
            // Builds the same deep-link intent as the notification's content intent, but starts it
            // directly from the service.
            val i = Intent(this, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(Config.CHAT + "?panico=$id")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(i)
        } catch (e: Throwable) { fallo("no se pudo abrir la app", e) }
    }

    override fun onDestroy() {
        Diag.evento("PANICO servicio: termina")
        // The pending timeout is removed first, so acabar cannot call stopSelf after teardown has
        // begun.
        reloj.removeCallbacks(acabar)
        // Each release step sits in its own try block, so one failure cannot skip the steps after
        // it.
        try { player?.stop() } catch (e: Throwable) {}
        try { player?.release() } catch (e: Throwable) {}
        player = null
        try { realce?.release() } catch (e: Throwable) {}
        realce = null
        try { (getSystemService(VIBRATOR_SERVICE) as? Vibrator)?.cancel() } catch (e: Throwable) {}
        try { if (wake?.isHeld == true) wake?.release() } catch (e: Throwable) {}
        // Dejar el volumen de alarma como estaba.
        if (volumenAntes >= 0) {
            try { (getSystemService(AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_ALARM, volumenAntes, 0) } catch (e: Throwable) {}
        }
        // Resetting the id means a later detener call with any id stops whatever service runs
        // next.
        actual = 0
        super.onDestroy()
    }
}
