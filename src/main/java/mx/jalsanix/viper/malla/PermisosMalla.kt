/*
 * Decides whether the mesh can start scanning and advertising. It picks the runtime permissions
 * for the running Android version, reports which are not yet granted, and checks the Bluetooth
 * radio, location services and Google Play services. listo chains every check with short-circuit
 * &&, so later checks run only when earlier ones pass. Each system query catches any Throwable and
 * answers false, so a missing service or a refused query reads as not ready.
 */
package mx.jalsanix.viper.malla

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Permisos y estado del radio que la malla necesita para operar.
 *
 * Los permisos se eligen POR VERSIÓN de Android.
 */
object PermisosMalla {

    /** Los permisos que faltan por pedir. Vacío = no falta ninguno. */
    fun faltantes(ctx: Context): List<String> =
        necesarios().filterNot { tiene(ctx, it) }

    /**
     * Exactly one list applies, with versions checked from newest down. SDK 31 or 32 gets the
     * three Bluetooth permissions plus fine location. SDK 33 and later swaps location for nearby
     * Wi-Fi devices.
     */
    fun necesarios(): List<String> = when {
        // Android 13+: permisos de Bluetooth y Wi-Fi cercano.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.NEARBY_WIFI_DEVICES
        )
        // Android 12: permisos de Bluetooth + localización fina.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> listOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        // Android 10-11: localización fina.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // Versiones anteriores: localización aproximada.
        else -> listOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** ¿Está encendido el Bluetooth? */
    fun bluetoothEncendido(ctx: Context): Boolean = try {
        // Prefers the adapter from BluetoothManager and falls back to the default adapter when the
        // service or its adapter is null. With no adapter at all the result is false.
        val ad = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter ?: BluetoothAdapter.getDefaultAdapter()
        ad?.isEnabled == true
    } catch (_: Throwable) { false }

    /** ¿Hay que verificar que la localización esté encendida? Solo antes de Android 13. */
    fun ubicacionHaceFalta(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU

    fun ubicacionEncendida(ctx: Context): Boolean = try {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either the GPS provider or the network provider is enough.
        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (_: Throwable) { false }

    /** ¿El celular tiene Google Play Services disponible? */
    fun hayPlayServices(ctx: Context): Boolean = try {
        // Only SUCCESS counts. Any other availability code gives false.
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS
    } catch (_: Throwable) { false }

    /** ¿Listo para escanear y anunciarse? */
    fun listo(ctx: Context): Boolean =
        hayPlayServices(ctx) &&
            faltantes(ctx).isEmpty() &&
            bluetoothEncendido(ctx) &&
            // Antes de Android 13 además hace falta la localización prendida.
            (!ubicacionHaceFalta() || ubicacionEncendida(ctx))

    /**
     * Granted means exactly PERMISSION_GRANTED for that single permission string.
     */
    private fun tiene(ctx: Context, p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
}
