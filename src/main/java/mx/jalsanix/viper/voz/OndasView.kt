package mx.jalsanix.viper.voz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

/**
 * Los anillos detrás del botón de hablar: salen del botón cuando hablo y llegan a él cuando
 * escucho. Quietos, no se pinta nada.
 */
class OndasView(context: Context) : View(context) {

    enum class Estado { HABLO, ESCUCHO, NADA }

    /** Radio, en px, desde donde nacen los anillos (el borde del botón). */
    var radioInterior: Int = 0

    private var estado = Estado.NADA
    private var tinta = 0
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    fun pintarComo(nuevo: Estado, color: Int) {
        if (nuevo == estado && tinta == color) return
        estado = nuevo
        tinta = color
        invalidate()
    }

    override fun onDraw(lienzo: Canvas) {
        super.onDraw(lienzo)
        if (estado == Estado.NADA) return
        val cx = width / 2f
        val cy = height / 2f
        val afuera = minOf(cx, cy)
        val tramo = afuera - radioInterior
        if (tramo <= 0f) return
        pincel.strokeWidth = tramo / 12f
        pincel.color = tinta
        val fase = (SystemClock.uptimeMillis() % CICLO_MS) / CICLO_MS.toFloat()
        for (i in 0 until ANILLOS) {
            // Cada anillo va un tercio de ciclo detrás del anterior; al escuchar corren hacia adentro.
            var t = (fase + i / ANILLOS.toFloat()) % 1f
            if (estado == Estado.ESCUCHO) t = 1f - t
            pincel.alpha = (android.graphics.Color.alpha(tinta) * (1f - t)).toInt()
            lienzo.drawCircle(cx, cy, radioInterior + tramo * t, pincel)
        }
        postInvalidateOnAnimation()
    }

    private companion object {
        const val ANILLOS = 3
        const val CICLO_MS = 1_500L
    }
}
