package mx.jalsanix.viper.core

import android.app.Application
import android.content.Context
import android.webkit.CookieManager

import com.google.firebase.FirebaseApp

/** Comienza por esta clase la vida de Viper. */
class ViperApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Lo PRIMERO: cazar los fallos, antes de que la bitácora nazca.
        Fallos.cazar(this)
        // Runs after Fallos.cazar, so failures during this setup are caught.
        Registro.iniciar(this)

        // Los ajustes que se capturaron en tiempo de ejecución mandan sobre los de fábrica.
        Registro.almacen.apiChat?.takeIf { it.startsWith("http") }?.let { Config.apiChat = it }
        Registro.almacen.vozUrl?.takeIf { it.startsWith("http") }?.let { Config.vozUrl = it }

        // Runs after the overrides, so the Diag line below logs the final vozUrl.
        Canales.crear(this)

        // Lo que la app cuenta de sí —batería y configuración— para poder leerlo en el
        // reporte y no adivinar.
        Diag.evento("arranque de la app; batería exenta=${Bateria.exenta(this)}; vozUrl=${Config.vozUrl}")

        // Avisos: el FirebaseInitProvider del manifiesto ya levantó Firebase; si no corrió, se levanta aquí.
        FirebaseApp.initializeApp(this)

        // Una sola cookie jar para toda la app.
        CookieManager.getInstance().setAcceptCookie(true)

        // VOZ: si está activa, se levanta el motor de la radio.
        if (Config.vozActiva) Registro.voz

        Bitacora.i("Viper arriba")
    }
}
