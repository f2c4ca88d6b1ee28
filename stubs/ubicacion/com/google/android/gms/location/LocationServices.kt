// Stand-in for com.google.android.gms.location.LocationServices (Google Play services location): only the
// member UbicacionService calls. The fused client it hands out is fed by Android's LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}
