/*
 * Draws an animated Christmas splash screen in Compose, with a gradient background, a glow,
 * twinkling stars and a sagging cable of blinking ornaments on a Canvas, and the title, a progress
 * spinner and a pulsing status line centred on top. One infinite transition drives every
 * animation. The Canvas redraws its shapes each frame from the current phase. A private Canvas
 * composable draws the hat that sits on the title.
 */
package mx.jalsanix.viper.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Pantalla de arranque navideña: un resplandor, estrellas y una hilera de
 * adornos colgados de un cable.
 */
@Composable
fun ArranqueNavideno(cargando: Boolean) {
    // A single transition drives both values, so they keep running for as long as the splash stays
    // composed.
    val t = rememberInfiniteTransition(label = "navidad")
    // The phase restarts from 1 to 0. Because abs(sin(x·2π)) has the same value at 0 and 1, the
    // restart causes no visible jump, and each light peaks twice per 2800 ms loop.
    val fase by t.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(2800, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "fase"
    )
    // The status text fades between 45% and full opacity over 1100 ms, then reverses.
    val respira by t.animateFloat(
        initialValue = 0.45f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1100, easing = LinearEasing), repeatMode = RepeatMode.Reverse),
        label = "respira"
    )
    val colores = listOf(Color(0xFFF6C453), Color(0xFFE5484D), Color(0xFFFFE9B0), Color(0xFF3FB871))
    // Posiciones relativas (x, y) de las estrellas
    val estrellas = listOf(.12f to .20f, .30f to .13f, .52f to .19f,
        .78f to .15f, .90f to .27f, .07f to .45f,
        .93f to .52f, .20f to .72f, .82f to .78f,
        .60f to .86f)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0A1B33), Color(0xFF050D1B), Color(0xFF030814)))),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width; val h = size.height
            // The gradient radius equals the circle radius, so the glow fades to transparent
            // exactly at the circle's edge.
            drawCircle(
                Brush.radialGradient(listOf(Color(0x33F6C453), Color.Transparent), radius = w * 0.75f, center = Offset(w / 2f, h * 0.44f)),
                radius = w * 0.75f, center = Offset(w / 2f, h * 0.44f)
            )
            // Estrellas
            estrellas.forEachIndexed { i, (fx, fy) ->
                val a = 0.25f + 0.5f * abs(sin((fase + i * 0.11f) * 2 * PI)).toFloat()
                // The alpha works out to 0.7 × (0.25..0.75), or about 0.18 to 0.53. The offset of
                // i·0.11 keeps the stars twinkling out of step.
                drawCircle(Color.White.copy(alpha = 0.7f * a), 1.8.dp.toPx(),
                    center = Offset(fx * w, fy * h))
            }
            // Cable del que cuelgan los adornos
            val yCable = 46.dp.toPx()
            val catenaria = 26.dp.toPx()
            val cable = Path().apply {
                moveTo(-10.dp.toPx(), yCable)
                // With the control point at twice the sag, the curve's midpoint dips by exactly
                // catenaria, since 0.25·0 + 0.5·2c + 0.25·0 = c. The ends start 10 dp past the
                // screen edges, so no cable tip shows.
                quadraticBezierTo(w / 2f, yCable + catenaria * 2, w + 10.dp.toPx(), yCable)
            }
            drawPath(cable, Color(0x66AAB2C4), style = Stroke(width = 1.2.dp.toPx()))
            val n = 11
            for (i in 0 until n) {
                // The offset of half a slot centres the ornaments. With n = 11, i = 5 gives t2 =
                // 0.5, and i = 0 gives t2 ≈ 0.045.
                val t2 = (i + 0.5f) / n                       // 0..1 a lo largo del cable
                val cx = t2 * w
                // The term 4·t2·(1−t2) follows the cable's sag, reaching catenaria at the middle
                // ornament and about 0.17·catenaria at the first. The extra 4 dp hangs each
                // ornament just below the cable.
                val cy = yCable + catenaria * 4f * t2 * (1f - t2) + 4.dp.toPx()
                // Ornament alpha runs from 0.3 to 1.0. The step of 0.137 is different from the
                // stars' step, so the two sets blink independently.
                val a = 0.3f + 0.7f * abs(sin((fase + i * 0.137f) * 2 * PI)).toFloat()
                // The four colours repeat in order, so the 5th and 9th ornaments are gold again.
                val c = colores[i % colores.size]
                // A larger, fainter circle at 30% of the core's alpha draws a halo under each
                // bulb.
                drawCircle(c.copy(alpha = 0.3f * a), radius = 11.dp.toPx(), center = Offset(cx, cy))
                drawCircle(c.copy(alpha = a), radius = 4.dp.toPx(), center = Offset(cx, cy))
            }
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The hat is placed after the title inside the TopStart box, so it draws over the
            // title. Its negative offset pushes it up and to the left, past the title's corner.
            Box(contentAlignment = Alignment.TopStart) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Viper", color = Colores.acento, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold)
                    Text("por Estudio Aurora", color = Colores.textoSuave, fontSize = 14.sp)
                }
                // Gorro de Papá Noel inclinado sobre la esquina del título
                GorroNavideno(Modifier.offset(x = (-12).dp, y = (-20).dp).size(46.dp, 40.dp).rotate(-14f))
            }
            Spacer(Modifier.height(40.dp))
            CircularProgressIndicator(Modifier.size(34.dp), color = Color(0xFFF6C453), strokeWidth = 2.dp)
            Spacer(Modifier.height(18.dp))
            // The spinner never stops. Only this text changes with cargando.
            Text(
                if (cargando) "Abriendo la magia…" else "Conectando la magia…",
                color = Color.White, fontSize = 16.sp, modifier = Modifier.alpha(respira)
            )
        }
    }
}

/** Gorrito de Papá Noel dibujado en Canvas. */
@Composable
private fun GorroNavideno(modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // The body runs from the lower left, curves up to a tip near the upper right, and drops
        // back to the lower edge.
        val cuerpo = Path().apply {
            moveTo(w * 0.12f, h * 0.80f)
            cubicTo(w * 0.18f, h * 0.38f, w * 0.46f, h * 0.06f, w * 0.80f, h * 0.14f)
            cubicTo(w * 0.62f, h * 0.30f, w * 0.62f, h * 0.52f, w * 0.70f, h * 0.78f)
            close()
        }
        drawPath(cuerpo, Color(0xFFD7282F))
        val ribete = Path().apply {
            moveTo(w * 0.04f, h * 0.76f)
            cubicTo(w * 0.28f, h * 0.64f, w * 0.62f, h * 0.66f, w * 0.90f, h * 0.84f)
            lineTo(w * 0.84f, h * 0.98f)
            cubicTo(w * 0.58f, h * 0.80f, w * 0.30f, h * 0.84f, w * 0.08f, h * 0.96f)
            close()
        }
        // The white band is painted after the body, so it covers the body's open base.
        drawPath(ribete, Color.White)
        // The pompom is centred at (0.83, 0.15), right beside the body's tip at (0.80, 0.14), so
        // it caps the point.
        drawCircle(Color.White, radius = w * 0.12f, center = Offset(w * 0.83f, h * 0.15f))
    }
}
