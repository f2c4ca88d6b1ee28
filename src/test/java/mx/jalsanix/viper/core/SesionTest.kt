/*
 * Tests Registro.sesion and the crash and diagnostic reports against the local test server that
 * ServidorPrueba starts or reuses. Each test starts with no session and an empty cookie store. It
 * then brings in a session in one of three ways: the JSON object the page hands over, a chat_token
 * cookie already in CookieManager, or a renewal over the network from a site session cookie. The
 * last test follows a crash from an uncaught thread exception to the server's /test/fallos list.
 */
package mx.jalsanix.viper.core

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import mx.jalsanix.viper.ServidorPrueba
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sesión y reportes de fallos y diagnóstico, desde el arranque de ViperApp (los canales: ViperAppTest). */
@RunWith(RobolectricTestRunner::class)
class SesionTest {
    private val base = ServidorPrueba.arrancar()
    private val app get() = RuntimeEnvironment.getApplication()
    private val sesion get() = Registro.sesion
    private val galletas get() = CookieManager.getInstance()

    @Before fun limpio() {
        sesion.perdida()
        galletas.removeAllCookies(null)
    }

    /**
     * Returns the status code, the Set-Cookie header (or an empty string), and the body. Use it
     * only for routes that answer with success, because reading inputStream on an error response
     * throws.
     */
    private fun get(ruta: String, galleta: String? = null) =
        (URL(base + ruta).openConnection() as HttpURLConnection).run {
            galleta?.let { setRequestProperty("Cookie", it) }
            Triple(responseCode, getHeaderField("Set-Cookie").orEmpty(), inputStream.bufferedReader().readText())
        }

    /**
     * Polls /test/fallos up to 250 times, 100 ms apart, so for about 25 s. It returns the first
     * texto that contains a match for que, and throws AssertionError if none shows up in time.
     */
    private fun esperarFallo(que: Regex): String {
        repeat(250) {
            val l = org.json.JSONArray(get("/test/fallos").third)
            (0 until l.length()).map { l.getJSONObject(it).getString("texto") }.firstOrNull { que.containsMatchIn(it) }
                ?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("no llegó a /voz/fallo: $que")
    }

    @Test fun sesionDeLaPagina() {
        sesion.recibirDeLaPagina(JSONObject("""{"token":"pase-1","expira":7200,"api":"$base","vozUrl":"$base",
            "vozPath":"/voz/socket.io","chat":{"user_id":8},"perfil":{"jalsanix_id":7}}"""))
        assertEquals("pase-1", sesion.cambios.value)
        val guardado = Registro.almacen   // cada dato bajo su propia llave
        // jalsanixId is 7, from perfil.jalsanix_id, even though chat.user_id is 8. fcmRegistrado
        // reads false after this new token.
        assertEquals(listOf("pase-1", base, false, 7L), listOf(guardado.jwt, guardado.vozUrl, guardado.fcmRegistrado, sesion.jalsanixId()))
        assertEquals(listOf(base, base, "/voz/socket.io"), listOf(sesion.apiUrl(), sesion.vozUrl(), sesion.vozPath()))
        // Sin perfil, el id sale de los datos del chat.
        sesion.recibirDeLaPagina(JSONObject("""{"token":"pase-2","chat":{"user_id":8}}"""))
        assertEquals(8L, sesion.jalsanixId())

        sesion.perdida()
        assertNull(sesion.cambios.value); assertNull(sesion.jwt()); assertEquals(0L, sesion.jalsanixId())
    }

    @Test fun paseDeLaCookieYRechazado() {
        // The site answers /viper with a chat_token cookie. The regex takes its value up to the
        // first semicolon, and !! fails the test if none came.
        val pase = Regex("chat_token=([^;]+)").find(get("/viper", "EXCLIVIA_SID=sid-beto").second)!!.groupValues[1]
        galletas.setCookie(Config.SITIO, "chat_token=$pase")
        assertEquals(pase, sesion.refrescarDesdeCookie())
        assertEquals(listOf(pase, 8L), listOf(sesion.cambios.value, sesion.jalsanixId()))
        sesion.descartar(pase)
        // The cookie is still in CookieManager after descartar, yet refrescarDesdeCookie returns
        // null, so a discarded pass is not taken up again.
        assertNull(sesion.jwt()); assertNull(sesion.refrescarDesdeCookie())
    }

    @Test fun renovarSinPantallaYPorLaRed() = runBlocking {
        galletas.setCookie(Config.SITIO, "EXCLIVIA_SID=sid-ana")
        val pase = sesion.renovar()
        assertTrue(pase != null && pase == sesion.jwt() && pase == sesion.cambios.value)
        assertEquals(listOf(7L, base), listOf(sesion.jalsanixId(), sesion.apiUrl()))
        // Sesión del sitio vencida: ni el testigo ni /api/auth/me dan pase.
        sesion.perdida(); galletas.setCookie(Config.SITIO, "EXCLIVIA_SID=vencida")
        assertNull(sesion.renovar()); assertNull(sesion.jwt())
    }

    @Test fun falloCazadoYDiagLleganAlServidor() {
        Config.vozUrl = "$base/"
        // Gives each run a unique mark, so text left in the server's list by an earlier run cannot
        // satisfy esperarFallo.
        val marca = "prueba-${System.nanoTime()}"
        // join waits for the thread to die, so its exception has been handled before
        // Fallos.recoger reads.
        Thread { throw IllegalStateException("caida-$marca") }.apply { start(); join() }
        val fallo = Fallos.recoger(app)
        assertTrue(fallo.orEmpty().contains("caida-$marca"))
        assertNull(Fallos.recoger(app))
        Fallos.reportar(fallo!!, "$base/voz/fallo")
        esperarFallo(Regex("caida-$marca"))
        Diag.evento("diag-$marca")
        // The diag report must hold it as a whole line: an HH:MM:SS time, one space, then the
        // event text.
        esperarFallo(Regex("""(?m)^\d\d:\d\d:\d\d diag-$marca$"""))
    }
}
