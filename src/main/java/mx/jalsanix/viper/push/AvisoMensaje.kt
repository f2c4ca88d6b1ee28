/*
 * Builds one MessagingStyle notification per sender from an in-memory history of that sender's
 * latest lines, with a reply action and two quick emoji actions that broadcast to
 * RespuestaRapidaReceiver. mostrar appends a line and reposts, alResponder reposts the
 * conversation with the reply or a failure line, and limpiar cancels notifications and drops
 * history. Notification ids and request codes all derive from the sender id modulo 900, so every
 * path for one conversation lands on the same slot.
 */
package mx.jalsanix.viper.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput

import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Canales
import mx.jalsanix.viper.core.Config
import mx.jalsanix.viper.core.Sonidos
import mx.jalsanix.viper.core.TonosAviso
import mx.jalsanix.viper.ui.MainActivity

/**
 * El aviso de mensaje privado.
 *
 * Se usa MessagingStyle: cada mensaje nuevo se apila bajo el nombre de quien escribe, un aviso por remitente.
 *
 * Responder desde el aviso entra por RespuestaRapidaReceiver; [alResponder] redibuja el aviso con el resultado.
 */
object AvisoMensaje {

  /**
   * Extras carried to RespuestaRapidaReceiver and MainActivity: the sender id and, for quick
   * actions, the fixed text to send; CLAVE_RESPUESTA keys the typed reply in the RemoteInput
   * results.
   */
  const val EXTRA_DE = "mensaje_de"
  const val EXTRA_TEXTO = "respuesta_texto"
  const val CLAVE_RESPUESTA = "clave_respuesta"

  // Cuántas líneas se guardan, como mucho, por conversación.
  private const val TOPE = 6

  /**
   * Notification ids start at ID_BASE plus sender id modulo 900; action request codes start at
   * ID_RESP with four slots per sender. For sender 1234, 1234 % 900 = 334, which gives
   * notification 5434 and reply, 👍 and heart codes 7436, 7437 and 7438.
   */
  private const val ID_BASE = 5_100
  private const val ID_RESP = 6_100

  // Historial vivo por conversación: remitente -> últimas líneas recibidas.
  private val historial = mutableMapOf<Long, MutableList<String>>()
  /**
   * Last display name per sender; limpiar leaves it in place, so alResponder can still title the
   * conversation after its lines are gone.
   */
  private val historialNombre = mutableMapOf<Long, String>()

  /** Muestra/actualiza el aviso del chat con [de]. */
  fun mostrar(ctx: Context, de: Long, nombre: String, texto: String, avatar: String?) {
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    val nombreReal = nombre.ifBlank { ctx.getString(R.string.vz_alguien) }
    val cuerpo = texto.ifBlank { ctx.getString(R.string.chat_mensaje_nuevo) }

    historialNombre[de] = nombreReal
    val hist = historial.getOrPut(de) { mutableListOf() }
    hist.add(cuerpo)
    // Keeps only the newest TOPE lines: a seventh message drops the oldest, which leaves six.
    while (hist.size > TOPE) hist.removeAt(0)

    val persona = Person.Builder().setName(nombreReal).setKey(de.toString()).build()
    val estilo = NotificationCompat.MessagingStyle(
      Person.Builder().setName(ctx.getString(R.string.chat_yo)).build()
    ).also { e ->
      // also, no apply: Style trae su propio apply(builder), que le ganaría a la extensión.
      hist.forEach { e.addMessage(it, System.currentTimeMillis(), persona) }
    }

    // Si el remitente tiene tono propio, va por su canal y el sonido se toca aparte; si no, los valores por defecto.
    val tono = TonosAviso.de(ctx, de)
    // A zero resource means no playable tone, so the sender falls back to the default channel and
    // defaults.
    val recurso = if (tono != null) TonosAviso.recurso(ctx, tono) else 0
    val conTono = recurso != 0

    val notif = NotificationCompat.Builder(ctx, if (conTono) Canales.CHAT_TONO else Canales.CHAT)
      .setSmallIcon(R.drawable.ic_stat_viper)
      .setStyle(estilo)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setAutoCancel(true)
      .setContentIntent(abrirElChat(ctx, de))
      .addAction(accionResponder(ctx, de, nombreReal))
      .addAction(accionRapida(ctx, de, "👍"))
      .addAction(accionRapida(ctx, de, "\u2764\ufe0f"))
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)   // bloqueada no muestra el texto
      .setWhen(System.currentTimeMillis())
      .setDefaults(if (!conTono) NotificationCompat.DEFAULT_ALL else 0)
      .build()

    try {
      // Cada conversación en su propio ancla: una no reemplaza a la otra.
      nm.notify((de % 900).toInt() + ID_BASE, notif)
      // Inside the try, so the tone plays only if posting did not throw.
      if (conTono) Sonidos.tocar(ctx, recurso)
    } catch (e: SecurityException) { Bitacora.d("Aviso de mensaje: sin permiso para notificar") }
  }

  /**
   * Quita el aviso de un chat. Sin id (null) quita los de todos los chats con historial.
   */
  fun limpiar(ctx: Context, de: Long? = null) {
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    // Copies the keys first, because the loop removes entries from the same map.
    val conversaciones = if (de != null) listOf(de) else historial.keys.toList()
    for (c in conversaciones) {
      historial.remove(c)
      try {
        nm.cancel((c % 900).toInt() + ID_BASE)
      } catch (_: Exception) { /* inexistente */ }
    }
  }

  // La acción de escribir necesita un PendingIntent mutable (desde Android 12, con FLAG_MUTABLE) para que el
  // sistema le añada el RemoteInput; las rápidas van inmutables. Cada tipo de acción lleva su propio código por chat.
  private fun alRecibir(ctx: Context, de: Long, texto: String?): PendingIntent {
    val i = Intent(ctx, RespuestaRapidaReceiver::class.java)
      .setPackage(ctx.packageName)
      .putExtra(EXTRA_DE, de)
    if (texto != null) i.putExtra(EXTRA_TEXTO, texto)
    // FLAG_UPDATE_CURRENT refreshes the extras when a PendingIntent with the same code already
    // exists.
    val flags = (if (texto != null) PendingIntent.FLAG_IMMUTABLE
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
    // The heart, like any text other than 👍, takes slot 2; slot 3 is never assigned.
    val codigo = (de % 900).toInt() * 4 + ID_RESP + when (texto) {
      null -> 0
      "👍" -> 1
      else -> 2
    }
    return PendingIntent.getBroadcast(ctx, codigo, i, flags)
  }

  private fun accionResponder(ctx: Context, de: Long, quien: String): NotificationCompat.Action {
    val entrada = RemoteInput.Builder(CLAVE_RESPUESTA)
      .setLabel(ctx.getString(R.string.resp_a, quien)).build()
    return NotificationCompat.Action.Builder(
      R.drawable.ic_stat_viper, ctx.getString(R.string.resp_responder),
      alRecibir(ctx, de, null),
    ).addRemoteInput(entrada)
      .setAllowGeneratedReplies(true).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
      .setShowsUserInterface(false)
      .build()
  }

  private fun accionRapida(ctx: Context, de: Long, emoji: String) =
    NotificationCompat.Action.Builder(R.drawable.ic_stat_viper, emoji, alRecibir(ctx, de, emoji))
      .setShowsUserInterface(false)
      .build()

  /**
   * Uses the same formula that mostrar and limpiar apply inline, so callers outside this object
   * reach the same notification.
   */
  fun idDe(de: Long): Int = (de % 900).toInt() + ID_BASE

  fun alResponder(ctx: Context, de: Long, texto: String, ok: Boolean) {
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    val yo = Person.Builder().setName(ctx.getString(R.string.chat_yo)).build()
    val estilo = NotificationCompat.MessagingStyle(yo)
    val nombre = historialNombre[de] ?: ctx.getString(R.string.vz_alguien)
    val persona = Person.Builder().setName(nombre).setKey(de.toString()).build()
    // Lo ya recibido primero; después la línea de ahora (la respuesta si salió, el aviso de fallo si no).
    (historial[de] ?: mutableListOf()).forEach { estilo.addMessage(it, System.currentTimeMillis(), persona) }
    estilo.addMessage(if (ok) texto else ctx.getString(R.string.resp_fallo),
      System.currentTimeMillis(), if (ok) yo else persona)
    val notif = NotificationCompat.Builder(ctx, Canales.CHAT).setSmallIcon(R.drawable.ic_stat_viper)
      .setStyle(estilo).setCategory(NotificationCompat.CATEGORY_MESSAGE).setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(abrirElChat(ctx, de))
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
    // Si falló, le da para reintentar.
    if (!ok) { notif.addAction(accionResponder(ctx, de, nombre)); notif.addAction(accionRapida(ctx, de, "👍")) }
    try { nm.notify(idDe(de), notif.build()) } catch (_: SecurityException) {}
    // Removed after posting, so the redrawn notification above still included the earlier lines.
    if (ok) historial.remove(de)   // ya se contestó: el próximo mensaje arranca un historial limpio.
  }

  private fun abrirElChat(ctx: Context, de: Long): PendingIntent {
    val i = Intent(ctx, MainActivity::class.java).apply {
      action = Intent.ACTION_VIEW
      // The sender id also travels as an extra, and the request code matches the notification id,
      // so each chat gets its own PendingIntent.
      data = Uri.parse(Config.CHAT + "?con=$de")   // [con] abre ESTE chat, no el último que se abrió
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      putExtra(EXTRA_DE, de)
    }
    return PendingIntent.getActivity(ctx, (de % 900).toInt() + ID_BASE, i,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }
}
