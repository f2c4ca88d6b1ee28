// Stand-in for com.google.android.gms.location.Priority (Google Play services location): the two values
// UbicacionService asks for, with Google's numbers.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}
