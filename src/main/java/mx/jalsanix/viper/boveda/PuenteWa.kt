package mx.jalsanix.viper.boveda

import android.content.Context

/**
 * El objeto `ViperWa` que [mx.jalsanix.viper.ui.VistaWeb] le expone a la página. Solo recibe el
 * Context; esta versión no le publica ningún método a la página.
 */
class PuenteWa(contexto: Context)
