package mx.jalsanix.viper

import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.ui.Capa
import mx.jalsanix.viper.ui.MainActivity
import mx.jalsanix.viper.ui.capa
import mx.jalsanix.viper.ui.web
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Arranca la app (ViperApp) y su pantalla principal bajo Robolectric contra el servidor de
 * pruebas, y dice lo que se ve: `mvn test -Dtest=ArranqueApp`.
 */
@RunWith(RobolectricTestRunner::class)
class ArranqueApp {

    @Test
    fun arrancar() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        Config.vozUrl = ServidorPrueba.arrancar()   // los reportes van al servidor de pruebas
        // Alguien ya entró al sitio: la cookie de sesión de Ana (stubs/servidor/datos.json).
        CookieManager.getInstance().setCookie(Config.SITIO, "EXCLIVIA_SID=sid-ana")

        val act = Capa.abrir(Robolectric.buildActivity(MainActivity::class.java)).get()
        val bienvenida = shadowOf(act).nextStartedActivityForResult?.intent?.component?.shortClassName
        println("Viper ${Config.UA_SUFIJO.trim()}")
        println("Bienvenida: ${if (bienvenida != null) "se abre $bienvenida" else "ya hecha"}")
        println("URL cargada: ${shadowOf(act.web).lastLoadedUrl}")
        println("Puente de la página: window.__viperNativo = " +
            shadowOf(act.web).getJavascriptInterface("__viperNativo")?.javaClass?.simpleName)
        println("En pantalla mientras carga: ${Capa.textos(act.capa)}")

        // El WebView de Robolectric no baja páginas: se pide la del chat al servidor como lo haría
        // él, con su cookie, y las cookies que devuelve quedan en el CookieManager.
        val c = URL(shadowOf(act.web).lastLoadedUrl).openConnection() as HttpURLConnection
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(Config.SITIO))
        val titulo = Regex("<title>(.*)</title>").find(c.inputStream.bufferedReader().readText())?.groupValues?.get(1)
        println("El sitio contesta: ${c.responseCode} «$titulo»")
        c.headerFields["Set-Cookie"]?.forEach { CookieManager.getInstance().setCookie(Config.SITIO, it) }
        shadowOf(act.web).webViewClient.onPageFinished(act.web, Config.CHAT)
        Capa.pasar(800)

        println("En pantalla con la página lista: ${Capa.textos(act.capa)}")
        println("Sesión: ${if (Registro.sesion.jwt() != null) "usuario ${Registro.almacen.jalsanixId}" else "sin sesión"}")
        val servicios = generateSequence { shadowOf(app).nextStartedService }
            .mapNotNull { it.component?.shortClassName }.distinct().toList()
        println("Servicios en marcha: $servicios")
        Capa.cerrar()
    }
}
