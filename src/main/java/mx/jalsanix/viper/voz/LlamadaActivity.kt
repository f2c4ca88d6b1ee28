package mx.jalsanix.viper.voz

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.EstadoVoz
import mx.jalsanix.viper.core.MotivoVoz
import mx.jalsanix.viper.core.Par
import mx.jalsanix.viper.core.VozUi
import mx.jalsanix.viper.ui.Textos

/**
 * Pantalla de voz. Se muestra sobre el bloqueo de pantalla.
 *
 * No tiene lógica de red: mira [VozReal.flujo] y le habla.
 */
class LlamadaActivity : Activity() {

    /**
     * SupervisorJob keeps one failed child, such as a portrait download, from cancelling the flow
     * collection that shares this scope.
     */
    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var de: Long = 0
    private var nombre: String = ""
    private var avatar: String? = null
    private var mirando: Job? = null

    private lateinit var tituloNombre: TextView
    private lateinit var estadoTx: TextView
    private lateinit var retrato: ImageView
    private lateinit var botonPtt: TextView
    private lateinit var ondas: OndasView
    private lateinit var filaEntrante: LinearLayout
    private lateinit var filaCanal: LinearLayout
    private lateinit var btAltavoz: TextView

    /** El motor de voz, o `null` si no existe. */
    private fun getVoz(): VozReal? = VozReal.dame()

    /**
     * A notification action that only rejects or hangs up finishes before any window setup or view
     * is built, so nothing flashes on screen.
     */
    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        // Una acción que SOLO se resuelve desde la notificación (rechazar, colgar) termina acá,
        // SIN pintar.
        if (resolverSinPintar(intent)) return
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        sobreElBloqueo()
        leerExtras(intent)
        setContentView(armarVista())
        atender(intent)
    }

    override fun onNewIntent(nuevo: Intent?) {
        super.onNewIntent(nuevo)
        if (nuevo == null) return
        // setIntent keeps getIntent() pointing at the latest request, not the one the activity was
        // first created with.
        setIntent(nuevo)
        if (resolverSinPintar(nuevo)) return
        leerExtras(nuevo)
        atender(nuevo)
    }

    /** Despacha las acciones que NO necesitan ver la pantalla (rechazar / colgar desde la
     *  notificación) y, en ese caso, cierra SIN pintar. Devuelve true si ya terminó. */
    private fun resolverSinPintar(i: Intent): Boolean = when (i.action) {
        ACCION_RECHAZAR -> { getVoz()?.rechazar(); finish(); true }
        ACCION_COLGAR -> { getVoz()?.colgar(true); finish(); true }
        else -> false
    }

    /** Muestra la pantalla sobre el bloqueo, la enciende y la mantiene encendida. */
    @Suppress("DEPRECATION")
    private fun sobreElBloqueo() {
        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older releases use the window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            (getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)
                ?.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Volume keys not taken by the engine adjust the call stream, not the media stream.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL
    }

    companion object {
        @Volatile
        var visible: Boolean = false
            private set
        /**
         * Static reference to the open screen. It is cleared in onDestroy.
         */
        private var abierta: LlamadaActivity? = null

        /** Cierra la pantalla de voz si está abierta. */
        fun cerrarSiEstaAbierta() {
            // runOnUiThread lets this be called from any thread. finish() itself must run on the
            // main thread.
            abierta?.let { a -> a.runOnUiThread { a.finish() } }
        }

        /** Punto único para abrir la pantalla desde afuera, para no inventar las extras cada vez. */
        fun abrir(ctx: Context, accion: String, de: Long, nombre: String, avatar: String?) {
            val i = Intent(ctx, LlamadaActivity::class.java).apply {
                action = accion
                // NEW_TASK is required when ctx is not an Activity, such as a service or receiver.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(EXTRA_DE, de)
                putExtra(EXTRA_NOMBRE, nombre)
                putExtra(EXTRA_AVATAR, avatar)
            }
            ctx.startActivity(i)
        }

        const val EXTRA_DE = "de"
        const val EXTRA_NOMBRE = "nombre"
        const val EXTRA_AVATAR = "avatar"
        const val EXTRA_CANAL = "canal"

        const val ACCION_ENTRANTE = "mx.jalsanix.viper.LLAMADA_ENTRANTE"
        const val ACCION_CANAL = "mx.jalsanix.viper.LLAMADA_CANAL"
        const val ACCION_CONTESTAR = "mx.jalsanix.viper.LLAMADA_CONTESTAR"
        const val ACCION_COLGAR = "mx.jalsanix.viper.LLAMADA_COLGAR"
        const val ACCION_RECHAZAR = "mx.jalsanix.viper.LLAMADA_RECHAZAR"
        /** Llamada perdida: abre el canal con quien llamó. */
        const val ACCION_PERDIDA = "mx.jalsanix.viper.LLAMADA_PERDIDA"

        // Colores fijos de la pantalla de voz.
        private const val AZUL = "#1F6FEB"
        private const val VERDE = "#2E7D32"
        private const val AMBAR = "#B26A00"
        private const val ROJO = "#C62828"
        private const val PIZARRA = "#37414F"
        private val GRIS = Color.parseColor("#9AA4B2")
        private val SALMON = Color.parseColor("#FF8A80")

        /**
         * Only needs to match the check in onRequestPermissionsResult.
         */
        private const val PIDE_MICRO = 71
    }

    /** Lee qué llamada trae. Sirve igual sobre el Intent inicial que sobre uno nuevo llegando
     *  con la actividad ya abierta al tocar otra notificación. */
    private fun leerExtras(i: Intent) {
        // The current value is the default, so an intent without EXTRA_DE keeps the caller already
        // shown instead of resetting it to 0. Another caller brings no name or avatar of the last.
        if (i.getLongExtra(EXTRA_DE, de) != de) { nombre = ""; avatar = null }
        de = i.getLongExtra(EXTRA_DE, de)
        // For the same caller, a missing or blank name keeps the previous one. Likewise, a missing
        // avatar never clears an avatar already loaded.
        i.getStringExtra(EXTRA_NOMBRE)?.takeIf { it.isNotBlank() }?.let { nombre = it }
        i.getStringExtra(EXTRA_AVATAR)?.let { avatar = it }
    }

    /** Decide qué hacer según llegó.
     *  Nota: rechazar/colgar desde la notificación NO pasa por acá — lo corta
     *  [resolverSinPintar] antes de armar la vista. Esto sólo atiende lo que SÍ pinta. */
    private fun atender(i: Intent) {
        when (i.action) {
            ACCION_CONTESTAR -> contestar()
            // Llamada perdida: abrir el canal con quien llamó.
            ACCION_PERDIDA -> getVoz()?.abrirCanalCon(Par(de, nombre, avatar))
        }
        // Paints the current state once right away, so the screen is filled in before the
        // collection started in onStart delivers anything.
        getVoz()?.flujo?.value?.let { pintar(it) }
        cargarRetrato()
    }

    private fun armarVista(): View {
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.parseColor("#0E1116"))
            setPadding(dp(24), dp(56), dp(24), dp(40))
        }

        retrato = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(132), dp(132))
        }
        raiz.addView(retrato)

        tituloNombre = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 26f
            gravity = Gravity.CENTER
            setPadding(0, dp(20), 0, 0)
        }
        raiz.addView(tituloNombre, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        estadoTx = TextView(this).apply {
            setTextColor(GRIS)
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, 0)
        }
        raiz.addView(estadoTx, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Espaciador que empuja el botón hacia abajo.
        raiz.addView(View(this), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // Botón de hablar (mantener apretado) con sus ondas detrás.
        botonPtt = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            background = circulo(AZUL)
            layoutParams = LinearLayout.LayoutParams(dp(184), dp(184))
            // ACTION_UP and ACTION_CANCEL both release. Without the cancel branch, a gesture taken
            // over by the system would leave the voice engine transmitting. Returning true on
            // ACTION_DOWN is what makes the later events arrive here.
            setOnTouchListener { v, ev ->
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> { v.isPressed = true; getVoz()?.apretar(); true }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        v.isPressed = false; getVoz()?.soltar(); true
                    }
                    else -> false
                }
            }
        }

        // 92 dp is half of the 184 dp button, so the rings start at the button's edge inside the
        // 260 dp frame.
        ondas = OndasView(this).apply { radioInterior = dp(92) }
        val capaOndas = FrameLayout(this).apply {
            addView(ondas, FrameLayout.LayoutParams(dp(260), dp(260), Gravity.CENTER))
            addView(botonPtt, FrameLayout.LayoutParams(dp(184), dp(184), Gravity.CENTER))
        }
        raiz.addView(capaOndas, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Fila del entrante: rechazar y contestar.
        filaEntrante = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, dp(28), 0, 0)
            addView(boton(R.string.vz_rechazar, ROJO) { rechazar() })
            // A 28 dp wide, 1 px tall spacer between the two buttons.
            addView(View(context), LinearLayout.LayoutParams(dp(28), 1))
            addView(boton(R.string.vz_contestar, VERDE) { contestar() })
        }
        raiz.addView(filaEntrante, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Fila del canal: altavoz y colgar.
        btAltavoz = boton(R.string.vz_altavoz, PIZARRA) { alternarAltavoz() }
        filaCanal = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, dp(28), 0, 0)
            addView(btAltavoz)
            addView(View(context), LinearLayout.LayoutParams(dp(28), 1))
            addView(boton(R.string.vz_finalizar, ROJO) { getVoz()?.colgar(true) })
        }
        raiz.addView(filaCanal, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        return raiz
    }

    private fun boton(textoRes: Int, color: String, alTocar: () -> Unit): TextView =
        TextView(this).apply {
            setText(textoRes)
            isAllCaps = true
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 14f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            background = redondeado(color)
            setPadding(dp(26), dp(16), dp(26), dp(16))
            setOnClickListener { alTocar() }
        }

    private fun circulo(color: String) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(Color.parseColor(color))
    }

    private fun redondeado(color: String) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE; cornerRadius = dp(28).toFloat()
        setColor(Color.parseColor(color))
    }

    /**
     * Example: at density 2.0, dp(24) gives 48 px. Fractions are truncated.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /** Dibuja un estado del motor. Se llama desde el [flujo] y una vez al abrir. */
    private fun pintar(v: VozUi) {
        // Si el estado trae el par, manda sobre lo que vino por extra.
        v.par?.let { p ->
            if (p.nombre.isNotBlank()) nombre = p.nombre
            // Reloads only when the avatar actually changes, so repeated state emissions don't
            // download the same picture again.
            if (p.avatar != null && p.avatar != avatar) {
                avatar = p.avatar; cargarRetrato()
            }
            // An id of 0 is treated as "not known" and never overwrites the caller taken from the
            // extras.
            if (p.id != 0L) de = p.id
        }
        tituloNombre.text = nombre.ifBlank { getString(R.string.vz_alguien) }

        val entrante = getVoz()?.hayEntranteSinContestar() == true
        filaEntrante.visibility = if (entrante) View.VISIBLE else View.GONE
        filaCanal.visibility = if (entrante) View.GONE else View.VISIBLE
        // INVISIBLE rather than GONE keeps the button's space, so the layout doesn't jump when the
        // incoming row gives way to the channel row.
        botonPtt.visibility = if (entrante) View.INVISIBLE else View.VISIBLE
        // Android skips the touch listener of a disabled view, so push-to-talk only reaches the
        // engine in LISTO.
        botonPtt.isEnabled = v.fase == EstadoVoz.LISTO
        // Hablar (VERDE) tiene prioridad sobre escuchar (ÁMBAR).
        botonPtt.background = circulo(
            when {
                v.hablando -> VERDE
                v.ajeno -> AMBAR
                v.fase == EstadoVoz.LISTO -> AZUL
                else -> PIZARRA
            }
        )
        botonPtt.setText(
            when {
                v.hablando -> R.string.vz_hablando
                v.ajeno -> R.string.vz_escuchando
                else -> R.string.vz_hablar
            }
        )

        // Las ondas muestran quién está al aire: verdes si hablo yo, ámbar si habla otro.
        ondas.visibility = if (entrante) View.INVISIBLE else View.VISIBLE
        ondas.pintarComo(
            when {
                v.hablando -> OndasView.Estado.HABLO
                v.ajeno -> OndasView.Estado.ESCUCHO
                else -> OndasView.Estado.NADA
            },
            Color.parseColor(if (v.hablando) VERDE else AMBAR),
        )

        val aviso = v.aviso
        // Order matters here: a warning hides every other status, and an unanswered incoming call
        // comes before the phase texts. DEMASIADAS with 0 seconds falls through to the generic
        // text.
        estadoTx.text = when {
            // Con demasiados intentos se muestra la espera en segundos.
            aviso != null && aviso.motivo == MotivoVoz.DEMASIADAS && aviso.segundos > 0 ->
                getString(R.string.vz_err_espera, aviso.segundos)
            // El resto de los motivos se traduce por el helper único.
            aviso != null -> getString(Textos.de(aviso.motivo))
            entrante -> getString(R.string.vz_notif_entrante)
            v.fase == EstadoVoz.LLAMANDO -> getString(R.string.vz_llamando)
            v.fase == EstadoVoz.CONECTANDO -> getString(R.string.vz_conectando)
            v.hablando -> getString(R.string.vz_hablando)
            v.ajeno -> getString(R.string.vz_hablando_otro, nombre)
            v.fase == EstadoVoz.LISTO -> getString(R.string.vz_listo)
            else -> ""
        }
        estadoTx.setTextColor(if (aviso != null) SALMON else GRIS)

        // El botón de altavoz se ve atenuado mientras está apagado.
        val altavozOn = getVoz()?.altavozEncendido() == true
        btAltavoz.alpha = if (altavozOn) 1f else 0.6f

        // A pending warning keeps the screen open while the engine is APAGADO, so the message can
        // still be read.
        if (v.fase == EstadoVoz.APAGADO && !entrante && aviso == null) finish()
    }

    private fun cargarRetrato() {
        // Initials are shown first as a placeholder. If the download returns null, they stay. The
        // result is set back on the main thread because ambito uses Dispatchers.Main.
        retrato.setImageBitmap(Retratos.deIniciales(nombre, de))
        val url = avatar ?: return
        ambito.launch {
            val cara = withContext(Dispatchers.IO) { Retratos.bajar(this@LlamadaActivity, url) }
            cara?.let { retrato.setImageBitmap(it) }
        }
    }

    private fun contestar() {
        // The call is answered before asking for the microphone, so listening starts even if the
        // permission is denied or the request is still open.
        getVoz()?.contestar()
        // Mandar audio exige micrófono; escuchar no.
        pedirMicrofonoSiFalta()
    }

    private fun rechazar() { getVoz()?.rechazar(); finish() }

    private fun alternarAltavoz() {
        val v = getVoz() ?: return
        v.altavoz(!v.altavozEncendido())
        // Reads the state back from the engine rather than assuming the toggle took effect.
        btAltavoz.alpha = if (v.altavozEncendido()) 1f else 0.6f
    }

    private fun pedirMicrofonoSiFalta() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PIDE_MICRO)
    }

    override fun onRequestPermissionsResult(codigo: Int, permisos: Array<out String>, r: IntArray) {
        super.onRequestPermissionsResult(codigo, permisos, r)
        if (codigo != PIDE_MICRO) return
        // An interrupted request delivers an empty results array, which firstOrNull turns into
        // null and treats as denied.
        if (r.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // Ahora sí hay micrófono: prepararlo.
            getVoz()?.prepararMicrofono()
        }
    }

    /** Las teclas pasan primero por el motor de voz (PTT). */
    override fun onKeyDown(codigo: Int, ev: KeyEvent?): Boolean {
        // When the engine claims a key, the system never sees it, e.g. no volume change for a key
        // used as push-to-talk.
        if (getVoz()?.tecla(codigo, KeyEvent.ACTION_DOWN) == true) return true
        return super.onKeyDown(codigo, ev)
    }

    override fun onKeyUp(codigo: Int, ev: KeyEvent?): Boolean {
        if (getVoz()?.tecla(codigo, KeyEvent.ACTION_UP) == true) return true
        return super.onKeyUp(codigo, ev)
    }

    @Deprecated("Se conserva por compatibilidad con Android 8-12")
    override fun onBackPressed() {
        // Atrás NO cuelga la llamada: sólo se cierra la pantalla.
        finish()
    }

    /**
     * visible covers only onStart to onStop, not the whole life of the activity.
     */
    override fun onStart() {
        super.onStart()
        visible = true
        abierta = this
        // Sólo se mira el flujo mientras la pantalla se ve.
        mirando = ambito.launch { getVoz()?.flujo?.collect { pintar(it) } }
    }

    override fun onStop() {
        super.onStop()
        visible = false
        // Stops painting while hidden. The next onStart starts a fresh collection.
        mirando?.cancel(); mirando = null
    }

    override fun onDestroy() {
        // A newer instance may already have replaced this one, so only clear the reference if it
        // still points here.
        if (abierta === this) abierta = null
        ambito.cancel()
        super.onDestroy()
    }

}
