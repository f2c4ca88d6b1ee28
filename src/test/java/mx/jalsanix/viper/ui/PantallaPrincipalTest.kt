/*
 * Checks the main activity end to end under Robolectric. The areas covered are the chat URL and
 * JavaScript bridge it loads, the native overlay read and tapped through Capa, load errors, links
 * arriving from notifications, and how the page's session starts and stops background services.
 * ServidorPrueba provides a test HTTP server for the case where a crash report must actually
 * arrive somewhere.
 */
package mx.jalsanix.viper.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import mx.jalsanix.viper.R
import mx.jalsanix.viper.ServidorPrueba
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.PuenteJs
import mx.jalsanix.viper.core.Registro
import mx.jalsanix.viper.malla.MallaActivity
import mx.jalsanix.viper.radio.RadioService
import mx.jalsanix.viper.ubicacion.UbicacionService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** La pantalla principal: chat, capa nativa, enlaces de los avisos y sesión. */
@RunWith(RobolectricTestRunner::class)
class PantallaPrincipalTest {
    @After fun cerrar() = Capa.cerrar()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun abreElChatConSuArranqueYMuestraYReportaElFalloDeAntes() {
        Config.vozUrl = ServidorPrueba.arrancar()
        // The nanoTime suffix makes the marker unique to this run, so an older report already held
        // by the test server can't satisfy the polling below.
        val marca = "fallo-${System.nanoTime()}"
        File(app.filesDir, "ultimo_fallo.txt").writeText("java.lang.IllegalStateException: $marca")
        val act = abrirPrincipal().get()

        assertEquals(Config.CHAT, shadowOf(act.web).lastLoadedUrl)
        assertTrue(shadowOf(act.web).getJavascriptInterface(PuenteJs.NOMBRE) is PuenteJs)
        val alArrancar = Capa.textos(act.capa)
        assertTrue("Viper" in alArrancar)
        assertTrue(act.getString(R.string.fallo_titulo) in alArrancar)

        // Once the page reports it finished and Capa.pasar(800) has run, the "Viper" splash text
        // must be gone, while the failure notice stays until it is closed by hand.
        shadowOf(act.web).webViewClient.onPageFinished(act.web, Config.CHAT)
        Capa.pasar(800)
        assertFalse("Viper" in Capa.textos(act.capa))
        Capa.tocar(act.capa, act.getString(R.string.fallo_cerrar))
        assertFalse(act.getString(R.string.fallo_titulo) in Capa.textos(act.capa))

        // Polls up to 50 times at 100 ms, about 5 s in all, because the report is sent in the
        // background and may land after the activity is already up.
        val reportado = (1..50).any {
            Thread.sleep(100)
            URL("${ServidorPrueba.BASE}/test/fallos").readText().contains(marca)
        }
        assertTrue("el fallo llegó a /voz/fallo", reportado)
    }

    @Test
    fun unErrorDelMarcoPrincipalMuestraSinRedYReintentarRecarga() {
        val act = abrirPrincipal().get()
        val sinRed = act.getString(R.string.err_sin_red)
        val cliente = shadowOf(act.web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failing subframe request must not show the offline banner; only a main-frame error
        // does.
        cliente.onReceivedError(act.web, peticion(marco = false), error)
        assertFalse(sinRed in Capa.textos(act.capa))
        cliente.onReceivedError(act.web, peticion(marco = true), error)
        assertTrue(sinRed in Capa.textos(act.capa))
        cliente.onPageFinished(act.web, Config.CHAT)   // la página de error termina de cargar
        // That finish event must not clear the banner; only Retry below removes it.
        assertTrue(sinRed in Capa.textos(act.capa))

        // The offline banner offers the mesh screen, which must start MallaActivity.
        Capa.tocar(act.capa, act.getString(R.string.ml_boton_sin_red))
        assertEquals(MallaActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        // Retry reloads exactly once and clears the banner right away.
        Capa.tocar(act.capa, act.getString(R.string.reintentar))
        assertEquals(1, shadowOf(act.web).reloadInvocations)
        assertFalse(sinRed in Capa.textos(act.capa))
    }

    @Test
    fun abreElEnlaceDeUnAvisoYDejaFueraLosAjenos() {
        val delAviso = Config.CHAT + "?con=8"
        val control = abrirPrincipal(Intent(Intent.ACTION_VIEW, Uri.parse(delAviso)))
        val act = control.get()
        assertEquals(delAviso, shadowOf(act.web).lastLoadedUrl)

        // A link to another host arriving as a new intent is ignored: the last loaded URL is still
        // the notification's link.
        control.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://otro.example/viper")))
        assertEquals(delAviso, shadowOf(act.web).lastLoadedUrl)
        control.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(Config.CHAT + "?panico=3")))
        assertEquals(Config.CHAT + "?panico=3", shadowOf(act.web).lastLoadedUrl)

        // Un enlace del chat se queda dentro; uno ajeno se abre fuera.
        val cliente = shadowOf(act.web).webViewClient
        // false keeps navigation inside the WebView; true means the host took it, here by handing
        // the foreign URL to another app as the started intent's data.
        assertFalse(cliente.shouldOverrideUrlLoading(act.web, peticion(url = "https://sitio.example/viper/perfil")))
        assertTrue(cliente.shouldOverrideUrlLoading(act.web, peticion(url = "https://otro.example/")))
        assertEquals(Uri.parse("https://otro.example/"), shadowOf(act).nextStartedActivity.data)
    }

    @Test
    fun laSesionDeLaPaginaPrendeYApagaLosServiciosQueDependenDeElla() {
        val act = abrirPrincipal().get()
        // Set before the session arrives so the test shows that a stored location preference leads
        // to UbicacionService being started.
        Registro.almacen.ubicOn = true   // la ubicación estaba prendida de antes
        // Clearing first means only services started by the session call below are counted.
        shadowOf(app).clearStartedServices()

        act.puente.sesion("""{"token":"a.eyJpZCI6N30.b","expira":7200,"perfil":{"jalsanix_id":7}}""")
        Capa.pasar()
        // generateSequence drains the started-service queue until it returns null, so the check
        // after sesionPerdida sees only what that call started.
        val prendidos = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toSet()
        assertTrue(RadioService::class.java.name in prendidos)
        assertTrue(UbicacionService::class.java.name in prendidos)

        act.puente.sesionPerdida()
        Capa.pasar()
        // After the session is lost, the first service intent sent goes to RadioService, and the
        // stored location flag is switched off.
        assertEquals(RadioService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertFalse(Registro.almacen.ubicOn)
    }

    /**
     * The defaults describe a main-frame GET for the chat URL; tests override only the frame flag
     * or the URL.
     */
    private fun peticion(marco: Boolean = true, url: String = Config.CHAT) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = marco
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
