// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location): only the
// Builder members UbicacionService calls. The stand-in client uses the minimum interval and distance;
// priority, batching and the wait for an accurate fix are accepted and not modelled.
package com.google.android.gms.location

class LocationRequest private constructor(val minUpdateIntervalMillis: Long, val minUpdateDistanceMeters: Float) {

    class Builder(@Suppress("UNUSED_PARAMETER") priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(ms: Long) = apply { minUpdateIntervalMillis = ms }
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }
        fun setMaxUpdateDelayMillis(@Suppress("UNUSED_PARAMETER") ms: Long) = this
        fun setWaitForAccurateLocation(@Suppress("UNUSED_PARAMETER") wait: Boolean) = this

        fun build() = LocationRequest(minUpdateIntervalMillis, minUpdateDistanceMeters)
    }
}
