package mx.jalsanix.viper.boveda

import android.webkit.WebView

/**
 * El objeto `ViperScan` (lector QR) que [mx.jalsanix.viper.ui.VistaWeb] le expone a la página.
 * Recibe el WebView; esta versión no le publica ningún método a la página.
 */
class PuenteScan(web: WebView)
