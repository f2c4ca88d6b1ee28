package mx.jalsanix.viper

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Levanta el servidor de pruebas (stubs/servidor) una vez por JVM; si ya hay uno escuchando, lo usa. */
object ServidorPrueba {
    const val PUERTO = 8089
    const val BASE = "http://localhost:$PUERTO"
    private var proceso: Process? = null

    @Synchronized
    fun arrancar(): String {
        if (vivo()) return BASE
        val raiz = generateSequence(File("").absoluteFile) { it.parentFile }
            .first { File(it, "stubs/servidor/servidor.js").exists() }
        val p = ProcessBuilder("node", "stubs/servidor/servidor.js").directory(raiz)
            .redirectErrorStream(true).start()
        proceso = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val lector = p.inputStream.bufferedReader()
        val linea = lector.readLine() ?: error("el servidor de pruebas no arrancó")
        check(linea.startsWith("servidor listo")) { "servidor: $linea" }
        Thread { lector.forEachLine { println("servidor: $it") } }.apply { isDaemon = true; start() }
        return BASE
    }

    /** El pase (JWT) que el sitio da a quien trae la cookie de sesión `sid` (usuarios de datos.json). */
    fun pase(sid: String): String = (URL("$BASE/viper").openConnection() as HttpURLConnection).run {
        setRequestProperty("Cookie", "EXCLIVIA_SID=$sid")
        Regex("chat_token=([^;]+)").find(getHeaderField("Set-Cookie"))!!.groupValues[1]
    }

    private fun vivo() = try {
        (URL("$BASE/api/auth/me").openConnection() as HttpURLConnection).run {
            connectTimeout = 500; responseCode; disconnect(); true
        }
    } catch (_: Exception) { false }
}
