/*
 * Drives the main screen's WebView host callbacks under Robolectric and checks what reaches
 * Android: back navigation, the file chooser, downloads and camera permission. No real page runs.
 * Each test opens the activity with abrirPrincipal and then calls the WebView's registered clients
 * directly through its shadow. Results are read back from shadows of the activity, the WebView and
 * DownloadManager. The Peticion fake records how the host answers a page's permission request.
 */
package mx.jalsanix.viper.ui

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Lo que el WebView le pide a la actividad: atrás, archivos, descargas y permisos. */
@RunWith(RobolectricTestRunner::class)
class HostWebTest {
    @After fun cerrar() = Capa.cerrar()

    @Test
    fun atrasRecorreElHistorialDeLaWeb() {
        val act = abrirPrincipal().get()
        shadowOf(act.web).pushEntryToHistory("https://sitio.example/viper")
        shadowOf(act.web).pushEntryToHistory("https://sitio.example/viper?con=8")
        // With two entries in the page's history, back must step back inside the page once and not
        // close the activity; the isFinishing check catches the latter.
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(act.web).goBackInvocations)
        assertEquals(false, act.isFinishing)
    }

    @Test
    fun elSelectorDeArchivosYUnaDescargaLleganAlSistema() {
        val act = abrirPrincipal().get()
        var elegidos: Array<Uri>? = null
        var contestado = false
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf")
        }
        // onShowFileChooser must return true, which tells the WebView that the host keeps the
        // callback and will answer it.
        assertTrue(shadowOf(act.web).webChromeClient.onShowFileChooser(act.web, ValueCallback { elegidos = it; contestado = true }, params))
        val selector = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        // Cancelling the chooser must still answer the page, with null, or the page's file input
        // would stay waiting.
        shadowOf(act).receiveResult(selector, Activity.RESULT_CANCELED, null)
        assertTrue("la página recibe su respuesta (null al cancelar)", contestado && elegidos == null)

        val url = "https://sitio.example/viper/adjunto/recibo.pdf"
        // The token is only ever placed in CookieManager, so finding it in the request header
        // below shows the download carries the cookies stored for that site.
        CookieManager.getInstance().setCookie("https://sitio.example", "chat_token=abc")
        shadowOf(act.web).downloadListener.onDownloadStart(url, "", "attachment; filename=recibo.pdf", "application/pdf", 10)
        val descargas = shadowOf(act.getSystemService(DownloadManager::class.java))
        assertEquals(1, descargas.requestCount)
        val pedida = shadowOf(descargas.getRequest(0))   // la primera de la prueba lleva el id 0
        assertEquals(Uri.parse(url), pedida.uri)
        assertTrue(pedida.requestHeaders.any { it.first == "Cookie" && it.second.contains("chat_token=abc") })
    }

    @Test
    fun laCamaraSePideParaNuestroSitioYSeNiegaAlAjeno() {
        val act = abrirPrincipal().get()
        val chrome = shadowOf(act.web).webChromeClient
        val ajena = Peticion("https://otro.example")
        // A request from another origin is denied on the spot, before any runtime permission
        // prompt.
        chrome.onPermissionRequest(ajena)
        assertEquals("negada", ajena.respuesta)

        val nuestra = Peticion("https://sitio.example")
        chrome.onPermissionRequest(nuestra)
        val pedido = shadowOf(act).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, pedido.requestedPermissions[0])
        // The permission is granted on the shadow application before the result is delivered, so a
        // later permission check by the activity also sees it granted.
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
        act.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The page's request is answered only after the system result, and with just the resource
        // it asked for.
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, nuestra.respuesta)
    }

    private class Peticion(private val origen: String) : PermissionRequest() {
        var respuesta: String? = null
        override fun getOrigin(): Uri = Uri.parse(origen)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        /**
         * joinToString separates with ", ", so with the single resource from getResources the
         * answer is exactly that resource's string, which the camera test compares against.
         */
        override fun grant(recursos: Array<String>) { respuesta = recursos.joinToString() }
        override fun deny() { respuesta = "negada" }
    }
}
