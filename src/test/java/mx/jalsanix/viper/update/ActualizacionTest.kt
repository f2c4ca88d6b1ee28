/*
 * Exercises the in-app update flow against the test server: a request carrying a URL and a SHA-256
 * fingerprint leads to a download, a check, and the installer opening. Each test instance builds
 * two APKs from the resource APK that Robolectric provides, one intact and one with a different
 * package name, and keeps their fingerprints. Progress messages the update code sends to the page
 * are captured through Registro.aLaPagina. They are reduced to "estado pct" strings, which the
 * tests then compare.
 */
package mx.jalsanix.viper.update

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.util.Properties
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import mx.jalsanix.viper.ServidorPrueba
import mx.jalsanix.viper.core.Registro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Actualización desde la página: `ActualizacionEnApp.empezar` contra el servidor de pruebas. */
@RunWith(RobolectricTestRunner::class)
class ActualizacionTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val avisos = java.util.concurrent.CopyOnWriteArrayList<String>()   // llegan también del hilo de la descarga
    /**
     * Turns "{estado:'bajando',pct:40}" into "bajando 40" and "{estado:'permiso'}" into "permiso",
     * since the empty pct group leaves a trailing space for trim to remove; a message that doesn't
     * match throws on !!.
     */
    private val estados get() = avisos.map { Regex("""\{estado:'(\w+)'(?:,pct:(\d+))?\}""").find(it)!!.groupValues.drop(1).joinToString(" ").trim() }

    /** El APK de recursos de la app (paquete mx.jalsanix.viper, versionCode 55), servido bajo /apk/. */
    private val viper = servir("viper-prueba.apk") { it }
    /** El mismo archivo con otro nombre de paquete (de igual largo) en su manifiesto binario. */
    private val otra = servir("otra-prueba.apk") { d ->
        val a = "mx.jalsanix.viper".toByteArray(Charsets.UTF_16LE); val b = "mx.jalsanix.otra0".toByteArray(Charsets.UTF_16LE)
        // Checks every offset and overwrites each UTF-16LE match in place; both names have 17
        // characters, so 34 bytes each, and the manifest keeps its exact size.
        var i = 0; while (i <= d.size - a.size) { if (a.indices.all { d[i + it] == a[it] }) b.copyInto(d, i); i++ }; d
    }

    private fun servir(nombre: String, manifiesto: (ByteArray) -> ByteArray): String {
        ServidorPrueba.arrancar()
        // The resource APK's path is read from the test config properties found on the classpath.
        val props = Properties().apply { ActualizacionTest::class.java.classLoader!!.getResourceAsStream("com/android/tools/test_config.properties")!!.use { load(it) } }
        val destino = File("stubs/servidor/descargas", nombre).apply { parentFile!!.mkdirs() }
        ZipFile(props.getProperty("android_resource_apk")).use { z ->
            ZipOutputStream(destino.outputStream()).use { s ->
                for (e in z.entries()) {
                    s.putNextEntry(java.util.zip.ZipEntry(e.name))
                    val d = z.getInputStream(e).readBytes()
                    // Only the manifest entry goes through the lambda; every other entry is copied
                    // byte for byte.
                    s.write(if (e.name == "AndroidManifest.xml") manifiesto(d) else d)
                }
            }
        }
        // Hashed after the zip stream is closed, so the fingerprint covers the finished file,
        // written as lowercase two-digit hex per byte.
        return MessageDigest.getInstance("SHA-256").digest(destino.readBytes()).joinToString("") { "%02x".format(it) }
    }

    private fun pedir(nombre: String, huella: String) =
        ActualizacionEnApp.empezar(app, """{"url":"https://descargas.example/apk/$nombre","sha256":"$huella","version":"1.5.20"}""")

    private fun esperar(estado: String) {
        // Waits up to 20 s, idling the main looper between checks because messages also arrive
        // from the download thread; on timeout the message lists everything received.
        val fin = System.currentTimeMillis() + 20_000
        while (estados.none { it.startsWith(estado) }) {
            check(System.currentTimeMillis() < fin) { "sin '$estado': $avisos" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /**
     * listFiles returns null when the folder doesn't exist, so orEmpty turns that into an empty
     * list.
     */
    private val apks get() = File(app.cacheDir, "apk").listFiles().orEmpty().toList()

    @Before fun antes() {
        Registro.aLaPagina = { avisos += it }
        // Install permission is on by default; sinPermisoAbreSuAjuste turns it off for its own
        // case.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @Test fun bajaCompruebaYAbreElInstalador() {
        pedir("viper-prueba.apk", viper)
        pedir("viper-prueba.apk", viper)   // la segunda, mientras corre la primera, se ignora
        esperar("lista")
        val pcts = estados.filter { it.startsWith("bajando") }.map { it.substringAfter(' ').toInt() }
        // Progress must start at 0, have more than two steps and rise strictly, so a second
        // download interleaving its own 0 would fail the check.
        assertTrue("$pcts", pcts.size > 2 && pcts.first() == 0 && pcts.zipWithNext().all { (a, b) -> b > a })
        assertEquals("lista 100", estados.last())
        val abierto = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        assertEquals("application/vnd.android.package-archive", abierto.type)
        // The installer gets a content URI for the single file left in the apk cache folder.
        assertEquals("content://mx.jalsanix.viper.archivos/apk/${apks.single().name}", abierto.data.toString())
    }

    @Test fun rechazaDireccionHuellaYArchivoAjeno() {
        ActualizacionEnApp.empezar(app, """{"url":"https://descargas.example/otra/viper-prueba.apk","sha256":"$viper"}""")
        ActualizacionEnApp.empezar(app, """{"url":"https://descargas.example/apk/viper-prueba.apk","sha256":"abc"}""")
        // Both are checked without waiting, so a path outside /apk/ and a malformed fingerprint
        // are rejected before any download starts.
        assertEquals(listOf("error", "error"), estados)
        avisos.clear()
        pedir("viper-prueba.apk", viper.reversed())   // huella que no coincide: se borra lo bajado
        // A download with a mismatched fingerprint ends in error and leaves no file in the cache.
        esperar("error"); assertEquals(emptyList<File>(), apks)
        avisos.clear()
        pedir("otra-prueba.apk", otra)                  // de otro paquete
        esperar("error"); assertEquals(emptyList<File>(), apks)
        // None of the rejected requests opens the installer.
        assertTrue(shadowOf(app).nextStartedActivity == null)
    }

    @Test fun sinPermisoAbreSuAjuste() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        pedir("viper-prueba.apk", viper)
        // Without the permission, the only state sent is "permiso", and the settings screen for
        // unknown sources opens instead of a download.
        assertEquals(listOf("permiso"), estados)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
    }
}
