/*
 * Handles the reply action from a message notification. It reads the sender id and the reply text,
 * then sends it through RespuestaRapida.enviar on a background coroutine. goAsync keeps the
 * broadcast alive until finish. The outcome is reported to AvisoMensaje, and after a success the
 * notification is removed.
 */
package mx.jalsanix.viper.push

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mx.jalsanix.viper.core.Bitacora

/**
 * El broadcast que el sistema dispara cuando escribes la respuesta en la
 * notificación. Lee el texto (RemoteInput) y lo manda.
 */
class RespuestaRapidaReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val de = intent.getLongExtra(AvisoMensaje.EXTRA_DE, 0L)
        // The RemoteInput result is tried first, then the plain extra. If neither is present, the
        // receiver returns before goAsync.
        val texto = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(AvisoMensaje.CLAVE_RESPUESTA)?.toString()
            ?: intent.getStringExtra(AvisoMensaje.EXTRA_TEXTO)   // respaldo sin RemoteInput
            ?: return
        if (de <= 0L || texto.isBlank()) return

        // Must be paired with finish at the end of the coroutine, or the broadcast is never
        // completed.
        val pendiente = goAsync()
        val app = ctx.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            // Any Throwable is turned into false, so the notification still gets a failure update.
            val ok = try { RespuestaRapida.enviar(de, texto) }
                     catch (t: Throwable) { Bitacora.e("Respuesta rápida falló", t); false }
            AvisoMensaje.alResponder(app, de, texto, ok)
            if (ok) {
                // Deja ver el éxito un momento y luego quita la notificación.
                delay(2500)
                try {
                    app.getSystemService(NotificationManager::class.java)
                        ?.cancel(AvisoMensaje.idDe(de))
                } catch (_: Throwable) {}
            }
            pendiente.finish()
        }
    }
}
