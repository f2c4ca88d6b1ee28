package mx.jalsanix.viper.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * Los permisos que la app tiene que tener para hacer su trabajo.
 *
 * Los que se "conceden" no son un permiso normal, sino un apartado de Ajustes
 * (batería, pantalla completa, superponer), así que para esos hace falta una
 * [Intent] que abra ESA pantalla.
 */
object Permisos {

    /** Lo imprescindible; [Permiso.SUPERPONER] queda fuera. */
    val IMPRESCINDIBLES = listOf(
        Permiso.AVISOS,
        Permiso.MICROFONO,
        Permiso.BATERIA,
        Permiso.PANTALLA_COMPLETA
    )

    /** Si el permiso ya se concedió. */
    fun concedido(contexto: Context, permiso: Permiso): Boolean = when (permiso) {
        // POST_NOTIFICATIONS exists only from API 33; on older versions notifications need no
        // runtime grant, so this counts as granted.
        Permiso.AVISOS ->
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || tiene(contexto, Manifest.permission.POST_NOTIFICATIONS)

        Permiso.MICROFONO ->
            tiene(contexto, Manifest.permission.RECORD_AUDIO)

        // If PowerManager is unavailable this counts as granted, so faltaAlgo never asks for
        // something it cannot check.
        Permiso.BATERIA ->
            contexto.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(contexto.packageName) ?: true

        // Antes de Android 14 se da por concedido.
        Permiso.PANTALLA_COMPLETA ->
            Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                (contexto.getSystemService(NotificationManager::class.java)
                    ?.canUseFullScreenIntent() ?: true)

        // SUPERPONER is not in IMPRESCINDIBLES, so faltaAlgo never reports it as missing.
        Permiso.SUPERPONER ->
            Settings.canDrawOverlays(contexto)
    }

    /** Si por lo menos uno del servicio está faltando, hay que pedir algo. */
    fun faltaAlgo(contexto: Context): Boolean =
        IMPRESCINDIBLES.any { !concedido(contexto, it) }

    /**
     * El permiso del sistema que se pide con el diálogo normal de Android, o
     * null cuando no se pide con ese diálogo.
     */
    fun permisoDelSistema(permiso: Permiso): String? = when (permiso) {
        // Returning null below 33 matches concedido, which already treats AVISOS as granted there.
        Permiso.AVISOS ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null
        Permiso.MICROFONO -> Manifest.permission.RECORD_AUDIO
        else -> null
    }

    /**
     * La pantalla de Ajustes que concede [permiso], o null si no tiene una
     * pantalla propia.
     */
    fun intencionDeAjustes(contexto: Context, permiso: Permiso): Intent? = when (permiso) {
        // These two are requested through the system dialog (see permisoDelSistema); for them the
        // fallback screen is ajustesDeLaApp.
        Permiso.MICROFONO, Permiso.AVISOS -> null

        // The "package:" URI names this app, so the screen asks about it directly instead of
        // listing every app.
        Permiso.BATERIA ->
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:${contexto.packageName}"))

        Permiso.PANTALLA_COMPLETA ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                    .setData(Uri.parse("package:${contexto.packageName}"))
            } else {
                // Below 34 concedido treats this as granted, so there is nothing to open.
                null
            }

        Permiso.SUPERPONER ->
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                .setData(Uri.parse("package:${contexto.packageName}"))
    }

    /** La pantalla de Ajustes de la app, para cuando el permiso no tiene pantalla propia. */
    fun ajustesDeLaApp(contexto: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${contexto.packageName}"))

    /** Si se concedió la ubicación en primer plano, precisa o aproximada. */
    fun tieneUbicacion(contexto: Context): Boolean =
        tiene(contexto, Manifest.permission.ACCESS_FINE_LOCATION) ||
            tiene(contexto, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Sin este, la ubicación solo se ve mientras se uso la app. */
    fun tieneUbicacionFondo(contexto: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            tiene(contexto, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    private fun tiene(contexto: Context, permiso: String): Boolean =
        ContextCompat.checkSelfPermission(contexto, permiso) ==
            PackageManager.PERMISSION_GRANTED
}
