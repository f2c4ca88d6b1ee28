// Stand-in for com.google.android.gms.location.LocationCallback (Google Play services location): the one
// callback UbicacionService overrides.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}
