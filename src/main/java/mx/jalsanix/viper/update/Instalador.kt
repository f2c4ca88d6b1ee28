package mx.jalsanix.viper.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import mx.jalsanix.viper.core.Bitacora

/**
 * Entrega una APK al instalador del sistema.
 *
 * Android no deja que una app se instale sola: se le pasa el archivo y el
 * propio usuario confirma. Viper baja la APK (ver [Actualizador]) y acá se
 * ofrece la instalación, dejando la confirmación en manos del sistema.
 */
object Instalador {

    /** ¿Este equipo ya permite instalar APKs desde Viper? */
    fun puedeInstalar(contexto: Context): Boolean =
        contexto.packageManager.canRequestPackageInstalls()

    /** Pantalla de ajustes donde se autoriza la instalación para Viper. */
    fun ajustesDeInstalacion(contexto: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${contexto.packageName}"))

    /** Abre el instalador del sistema con [apk]. Devuelve si se pudo abrir. */
    fun instalar(contexto: Context, apk: File): Boolean {
        if (!apk.exists() || apk.length() == 0L) return false
        return try {
            val uri = FileProvider.getUriForFile(contexto, "${contexto.packageName}.archivos", apk)
            val intento = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            contexto.startActivity(intento)
            true
        } catch (e: Exception) {
            Bitacora.e("No se pudo abrir el instalador", e)
            false
        }
    }
}
