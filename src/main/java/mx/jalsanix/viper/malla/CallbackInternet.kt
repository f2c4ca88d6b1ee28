/*
 * A network callback that reports validated internet changes to Malla, always posting the call
 * through Malla.en.
 */
package mx.jalsanix.viper.malla

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** Avisa a la Malla, en su propio hilo, cuando hay o se pierde internet validado. */
class CallbackInternet : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
        // Only INTERNET together with VALIDATED counts as online; any capability change lacking
        // either one reports a loss.
        val hayInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        Malla.en { if (hayInternet) Malla.internetVuelve() else Malla.internetSeVa() }
    }

    override fun onLost(n: Network) { Malla.en { Malla.internetSeVa() } }
}
