/*
 * Stand-in for Google Nearby Connections' entry point (com.google.android.gms.nearby.Nearby), which
 * no registry here serves. Each client it hands out is one phone in the in-process air of
 * connection/Aire.kt; a test gets a second phone the same way the app gets its own.
 */
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.Aire
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = Aire.telefono()
}
