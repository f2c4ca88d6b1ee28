package mx.jalsanix.viper.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.PuenteJs
import mx.jalsanix.viper.core.Registro
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Lee y toca una capa Compose por su árbol de semántica (ayuda de las pruebas). */
object Capa {
    /**
     * Antes de abrir una pantalla Compose. Los cuadros solo corren cuando el reloj avanza: si no,
     * una animación sin fin (la ruedita del arranque) haría que Robolectric adelantara el reloj
     * hasta que se acabe. Y Robolectric vacía la cola del hilo principal entre pruebas: el
     * despachador global de Compose pudo quedar esperando un mensaje que ya no existe (y con él,
     * los cambios de estado sin recomponer); se le quita esa espera.
     */
    fun preparar() {
        ShadowChoreographer.setPaused(true)
        val clase = AndroidUiDispatcher::class.java
        (clase.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        val principal = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (campo in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            clase.getDeclaredField(campo).apply { isAccessible = true }.setBoolean(principal, false)
    }

    private val abiertas = mutableListOf<ActivityController<*>>()

    /** Lleva [control] hasta la pantalla visible, como el sistema. */
    fun <A : Activity> abrir(control: ActivityController<A>): ActivityController<A> {
        preparar()
        abiertas += control
        return control.setup().also { pasar() }
    }

    /** Al final de cada prueba: cierra lo abierto, así nada de ella sigue enchufado a Registro. */
    fun cerrar() {
        abiertas.forEach { runCatching { it.pause().stop().destroy() } }
        abiertas.clear()
        pasar()
    }

    /** Deja pasar [ms] del reloj del hilo principal (cuadros de Compose incluidos). */
    fun pasar(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun nodos(vista: ComposeView): List<SemanticsNode> {
        pasar()
        val raiz = vista.getChildAt(0) as RootForTest
        return generateSequence(listOf(raiz.semanticsOwner.unmergedRootSemanticsNode)) { n ->
            n.flatMap { it.children }.takeIf { it.isNotEmpty() }
        }.flatten().toList()
    }

    private fun texto(n: SemanticsNode) =
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }

    /** Los textos a la vista. */
    fun textos(vista: ComposeView): List<String> = nodos(vista).mapNotNull(::texto)

    /** Toca lo que tenga el texto [t] (el nodo o el primero de sus padres que se pueda tocar). */
    fun tocar(vista: ComposeView, t: String) {
        val n = nodos(vista).first { texto(it) == t }
        val tocable = generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }
        tocable.config[SemanticsActions.OnClick].action!!.invoke()
        pasar()
    }
}

/** Abre la pantalla principal como lo hace el sistema, con la bienvenida ya hecha y sin sesión. */
fun abrirPrincipal(intento: Intent? = null): ActivityController<MainActivity> {
    Registro.almacen.onboardingHecho = true
    Registro.sesion.perdida()
    return Capa.abrir(Robolectric.buildActivity(MainActivity::class.java, intento))
}

val MainActivity.web: WebView get() = findViewById(R.id.chat)
val MainActivity.capa: ComposeView get() = findViewById(R.id.capaNativa)

/** El objeto que la página ve como `window.__viperNativo`. */
val MainActivity.puente: PuenteJs get() = shadowOf(web).getJavascriptInterface("__viperNativo") as PuenteJs
