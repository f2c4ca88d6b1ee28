// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services location),
// with only the members UbicacionService calls. Like the fused provider, it listens to the GPS and network
// providers of Android's LocationManager at once (so Robolectric's ShadowLocationManager can simulate
// fixes), no faster than the request's minimum interval and distance; priority and batching are not modelled.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class FusedLocationProviderClient internal constructor(private val context: Context) {

    private val oyentes = HashMap<LocationCallback, LocationListener>()

    /** Throws SecurityException without a location permission, as the real client does. */
    @Synchronized
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        removeLocationUpdates(callback)
        val lm = context.getSystemService(LocationManager::class.java) ?: return
        val oyente = LocationListener { l -> callback.onLocationResult(LocationResult(listOf(l))) }
        var alguno = false
        var negado: SecurityException? = null
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                lm.requestLocationUpdates(p, request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, oyente, looper)
                alguno = true
            } catch (_: IllegalArgumentException) {
                // this device has no such provider
            } catch (e: SecurityException) {
                negado = e   // GPS needs the fine permission; the network one does with the coarse
            }
        }
        if (alguno) oyentes[callback] = oyente else negado?.let { throw it }
    }

    @Synchronized
    fun removeLocationUpdates(callback: LocationCallback) {
        val oyente = oyentes.remove(callback) ?: return
        context.getSystemService(LocationManager::class.java)?.removeUpdates(oyente)
    }
}
