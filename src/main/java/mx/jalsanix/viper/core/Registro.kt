/*
 * Holds the process-wide wiring. After iniciar stores the Application, almacen, sesion and voz are
 * built on first read, each lazy value depending on the one before. The UI bridges are volatile
 * nullable lambdas set from outside, so callers must check them for null; sondeo is the exception
 * and by default answers null.
 */
package mx.jalsanix.viper.core

import android.app.Application

/**
 * Punto único donde se conectan las piezas del núcleo: almacén, sesión, voz y
 * los puentes que la UI enchufa al arrancar.
 *
 * El ÚNICO `lateinit` es `app` (el Application, necesario porque Almacen y la
 * voz lo usan). Lo demás es `by lazy`/`@Volatile`, porque se toca desde varios hilos.
 */
object Registro {

    /**
     * Must be set by iniciar before almacen, sesion or voz is first read. Reading any of them
     * earlier throws UninitializedPropertyAccessException from the lateinit.
     */
    private lateinit var app: Application

    val almacen: Almacen by lazy { Almacen(app) }
    val sesion: SesionWeb by lazy { SesionWeb(almacen) }

    /**
     * La voz, montada SOLO si la compilación trae la fábrica. Si la clase no
     * existe esto NO revienta: se queda apagada.
     */
    val voz: VozRadio by lazy { montarVoz() }
    /**
     * Compares by identity against the VozApagada object, so it is true only when montarVoz
     * returned a real radio. Reading it forces the lazy voz to be built.
     */
    val hayVoz: Boolean get() = voz !== VozApagada

    // Puentes que la UI enchufa al arrancar; null mientras nadie los conecte.
    @Volatile var aLaPagina: ((String) -> Unit)? = null // abrir una ruta de la página

    @Volatile var pedirUbicacion: (() -> Unit)? = null
    @Volatile var pantallaDespierta: ((Boolean) -> Unit)? = null  // true=encender, false=apagar
    @Volatile var despertador: ((String) -> Unit)? = null

    /** Default = responder null, así un sondeo no revienta si el cable no se enchufó. */
    @Volatile var sondeo: (((String?) -> Unit)) -> Unit = { it(null) }

    /**
     * Only stores the reference and builds nothing. A later call does not rebuild a lazy value
     * that has already been read.
     */
    fun iniciar(application: Application) { app = application }

    /**
     * Enchufa la voz por reflexión, sin que la fábrica sea obligatoria: si la
     * clase no está, queda VozApagada; si la fábrica revienta o no devuelve un
     * VozRadio, también.
     */
    private fun montarVoz(): VozRadio {
        // Config.vozActiva is checked before any reflection, so when it is false the factory class
        // is never loaded.
        if (!Config.vozActiva) { Bitacora.i("Voz: apagada desde el servidor"); return VozApagada }
        return try {
            // Looks up the static INSTANCE field that a Kotlin object exposes; get(null) reads it
            // without an instance. A missing class goes to the ClassNotFoundException branch.
            val f = Class.forName("mx.jalsanix.viper.voz.VozFabrica").getField("INSTANCE")
            val creada = (f.get(null) as FabricaVoz).crear(app, sesion)
            // A factory result that is not a VozRadio is logged and replaced by VozApagada.
            val radio = creada as? VozRadio ?: VozApagada.also {
                Bitacora.e("Voz: la fábrica no devuelve un VozRadio; se sigue sin voz")
            }
            Bitacora.i("Voz: enchufada (${creada.javaClass.simpleName})")
            radio
        } catch (e: ClassNotFoundException) {
            Bitacora.i("Voz: no está en esta compilación"); VozApagada
        } catch (e: Throwable) {
            // Any other failure, including a failed cast to FabricaVoz, also ends in VozApagada,
            // so building voz never throws.
            Bitacora.e("Voz: la fábrica falló, se sigue sin voz", e); VozApagada
        }
    }
}
