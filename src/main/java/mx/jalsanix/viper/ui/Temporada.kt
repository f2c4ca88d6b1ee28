/*
 * Reports whether today's date, by the device's default calendar and time zone, falls within the
 * Christmas season.
 */
package mx.jalsanix.viper.ui

import java.util.Calendar

object Temporada {
    /** ¿Estamos en temporada navideña? (20 Nov – 6 Ene). */
    fun navidad(): Boolean {
        val c = Calendar.getInstance()
        val m = c.get(Calendar.MONTH)
        val d = c.get(Calendar.DAY_OF_MONTH)
        return (m == Calendar.NOVEMBER && d >= 20) ||
                (m == Calendar.DECEMBER) ||
                (m == Calendar.JANUARY && d <= 6)
    }
}
