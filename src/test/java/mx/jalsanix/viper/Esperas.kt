package mx.jalsanix.viper

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Espera (hasta 20 s reales: el reloj de Robolectric no corre solo) a que se cumpla, corriendo el hilo principal. */
fun hastaQue(cond: () -> Boolean) {
    var vueltas = 0
    while (!cond()) {
        assertTrue("no pasó a tiempo", ++vueltas < 200)
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
