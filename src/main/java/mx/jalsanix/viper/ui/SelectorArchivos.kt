/*
 * Bridges a WebView file input to Android pickers. abrir receives the page's chooser params and
 * callback, may ask for camera permission first, and then abrirYa launches one of two pickers: the
 * system multi-media picker, or a chooser that wraps the page's own intent together with camera
 * capture intents. Only one callback is held in respuesta at a time. Every path hands it a result
 * or null and then clears it, and an older pending request is answered null when a new one starts.
 * fotoDeLaCamara holds the cache file offered to the camera until the result arrives, when it is
 * attached, or deleted on cancel.
 */
package mx.jalsanix.viper.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import mx.jalsanix.viper.R
import mx.jalsanix.viper.core.Bitacora
import mx.jalsanix.viper.core.Diag

/**
 * Selector de archivos de las páginas (input type=file).
 *
 *  - Acepta VARIOS adjuntos (multi-select) y, donde el sistema lo permite,
 *    cámara + galería/archivos.
 *  - CÁMARA: si la web admite imagen/video y aún no hay permiso, se pide el
 *    permiso de cámara desde ese toque y después se abre el selector (con
 *    cámara si lo concedieron, sin ella si no).
 *  - LIMPIEZA: la foto tomada desde el input se borra si no se adjunta
 *    (cancelar o cerrar el selector).
 */
class SelectorArchivos(private val actividad: ComponentActivity) {

    /**
     * The page's pending callback. Each launcher callback copies it to a local and nulls the field
     * before answering, so the same callback is never answered twice.
     */
    private var respuesta: ValueCallback<Array<Uri>?>? = null
    /** Foto tomada desde el input, pendiente de adjuntar o descartar. */
    private var fotoDeLaCamara: Uri? = null
    /** Parámetros esperando el resultado del permiso de cámara. */
    private var paramsEnEspera: WebChromeClient.FileChooserParams? = null

    /** Selector MÚLTIPLE nativo del sistema: adjunta a la vez desde la galería. */
    private val lanzadorMultiple = actividad.registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10)
    ) { uris ->
        val quienEspera = respuesta
        respuesta = null
        Diag.evento("selector múltiple: ${uris.size} elegido(s)")
        // An empty list means the user backed out, so the page gets null, as on cancel, rather
        // than an empty array.
        quienEspera?.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
    }

    private val lanzador = actividad.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { resultado ->
        val quienEspera = respuesta
        respuesta = null
        // Any non-OK result, including a back press, is treated as a cancel.
        if (resultado.resultCode != Activity.RESULT_OK) {
            // Cancelado: la web recibe null y la foto sin adjuntar se borra.
            quienEspera?.onReceiveValue(null)
            limpiarCaptura()
            return@registerForActivityResult
        }
        // parseResult reads the URIs from the returned Intent, which can be null when the camera
        // wrote to EXTRA_OUTPUT and returned no data.
        var uris: Array<Uri>? =
            WebChromeClient.FileChooserParams.parseResult(resultado.resultCode, resultado.data)
        // La cámara pudo entregar la foto en OUTPUT (data=null) → es la captura.
        if (uris.isNullOrEmpty()) {
            val foto = fotoDeLaCamara
            // The capture is attached only if the file holds at least one byte, so an OK result
            // with nothing written still gives the page null.
            if (foto != null && pesaAlgo(foto)) uris = arrayOf(foto)
        }
        quienEspera?.onReceiveValue(uris)
        fotoDeLaCamara = null
    }

    /** Permiso de cámara pedido desde el toque en el input. */
    private val lanzadorPermisoCamara = actividad.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido ->
        val p = paramsEnEspera
        paramsEnEspera = null
        val r = respuesta
        // Both fields are needed to continue. abrirYa checks camaraConcedida again, so a denial
        // simply produces a chooser without camera intents.
        if (p != null && r != null) {
            respuesta = null
            abrirYa(p, r)   // si lo concedieron, con cámara; si no, solo galería/archivos
        } else {
            // Reached when the request was already cleared, for example by cancelar, while the
            // permission dialog was showing.
            r?.onReceiveValue(null)
            respuesta = null
        }
    }

    private fun camaraConcedida() =
        ContextCompat.checkSelfPermission(actividad, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /** Abre el selector nativo con las opciones que la web declaró.
     *  Devuelve false si no se pudo abrir. */
    fun abrir(
        params: WebChromeClient.FileChooserParams,
        respuesta: ValueCallback<Array<Uri>?>
    ): Boolean {
        val tipos = params.acceptTypes?.joinToString(",") ?: ""
        val pediriaCamaraOVideo = tipos.isBlank() ||
            tipos.contains("image") || tipos.contains("video")
        // Cámara YA: la web la admite y aún no hay permiso → preguntarlo desde el
        // toque (si niegan, el selector abre igual con solo galería). Si lo piden
        // solo para audio/otros tipos, NO se fuerza el permiso.
        if (pediriaCamaraOVideo && !camaraConcedida() &&
            params.mode != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        ) {
            // An older request that is still pending is answered null before this one takes its
            // place.
            this.respuesta?.onReceiveValue(null)
            this.respuesta = respuesta
            paramsEnEspera = params
            // launch returns at once and the answer arrives in lanzadorPermisoCamara, so true only
            // means the flow started.
            return try {
                lanzadorPermisoCamara.launch(Manifest.permission.CAMERA)
                true
            } catch (t: Throwable) {
                // Both fields are cleared so that abrirYa starts from a clean state.
                paramsEnEspera = null
                this.respuesta = null
                // No se pudo pedir el permiso → abrir solo con lo ya disponible.
                abrirYa(params, respuesta)
            }
        }
        return abrirYa(params, respuesta)
    }

    /** Abre el selector con la cámara ya resuelta (sin volver a preguntarla). */
    private fun abrirYa(
        params: WebChromeClient.FileChooserParams,
        respuesta: ValueCallback<Array<Uri>?>
    ): Boolean {
        this.respuesta?.onReceiveValue(null)
        this.respuesta = respuesta
        // Reset so that a capture URI from an earlier request is never attached to this one.
        // intentosDeCamara sets it again if it offers a photo intent.
        fotoDeLaCamara = null

        // Blank entries are dropped. With no types left, all() returns true, so an unrestricted
        // multiple input also uses the media picker.
        val tipos = params.acceptTypes?.filter { it.isNotBlank() } ?: emptyList()
        // Selector MÚLTIPLE nativo solo si todos los tipos pedidos son imagen o
        // video; si no abre, se sigue con el selector compuesto.
        val soloMedia = tipos.all { it.startsWith("image/") || it.startsWith("video/") }
        if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE && soloMedia) {
            try {
                Diag.evento("selector: múltiple (PickMultipleVisualMedia)")
                // Solo lo que la página acepta: imágenes, videos o los dos.
                val medio = when {
                    tipos.isNotEmpty() && tipos.all { it.startsWith("image/") } -> ActivityResultContracts.PickVisualMedia.ImageOnly
                    tipos.isNotEmpty() && tipos.all { it.startsWith("video/") } -> ActivityResultContracts.PickVisualMedia.VideoOnly
                    else -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
                }
                lanzadorMultiple.launch(PickVisualMediaRequest(medio))
                // The result arrives in lanzadorMultiple.
                return true
            } catch (e: Exception) {
                // On failure, control falls through to the composite chooser with respuesta still
                // set.
                Diag.evento("selector múltiple FALLÓ al abrir: ${e.javaClass.simpleName}")
                Bitacora.e("No se pudo abrir el selector múltiple", e)
            }
        }
        return try {
            // createIntent builds the page's own content intent from its accept types and mode.
            val elegir = params.createIntent().apply {
                if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }
            // La acción Photo Picker ya trae su UI: va sola, sin mezclarla con cámara.
            if (elegir.action == MediaStore.ACTION_PICK_IMAGES) {
                lanzador.launch(elegir)
                return true
            }
            val tipos = params.acceptTypes?.joinToString(",") ?: ""
            val extras = intentosDeCamara(tipos)
            // ACTION_CHOOSER shows the content intent, with the camera intents from
            // EXTRA_INITIAL_INTENTS listed alongside it.
            val selector = Intent(Intent.ACTION_CHOOSER).apply {
                putExtra(Intent.EXTRA_INTENT, elegir)
                putExtra(Intent.EXTRA_TITLE, actividad.getString(R.string.adjuntar_titulo))
                if (extras.isNotEmpty()) {
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray())
                }
            }
            // Results from both the chooser and the photo picker come back to lanzador.
            lanzador.launch(selector)
            true
        } catch (e: Exception) {
            Bitacora.e("No se pudo abrir el selector", e)
            // The parameter respuesta shadows the field, so the qualified reference is needed to
            // answer and clear the stored callback.
            this@SelectorArchivos.respuesta?.onReceiveValue(null)
            this@SelectorArchivos.respuesta = null
            false
        }
    }

    /** Suelta la espera pendiente y borra la captura sin adjuntar. */
    fun cancelar() {
        // When nothing is pending, both this step and limpiarCaptura do nothing.
        respuesta?.onReceiveValue(null)
        respuesta = null
        limpiarCaptura()
    }

    /**
     * Intentos de cámara según lo que la web pidió. Vacío sin permiso de
     * cámara — el selector sigue ofreciendo solo galería/archivos.
     */
    private fun intentosDeCamara(tipos: String): List<Intent> {
        val lista = mutableListOf<Intent>()
        if (!camaraConcedida()) return lista
        // Uses the same substring test as abrir: both "image/png" and a blank string want a photo.
        val quiereFoto = tipos.isBlank() || tipos.contains("image")
        val quiereVideo = tipos.isBlank() || tipos.contains("video")
        if (quiereFoto) {
            try {
                // La cámara escribe la foto en un archivo de la caché, compartido
                // por FileProvider con permiso de escritura.
                val base = File(actividad.cacheDir, "capturas").apply { mkdirs() }
                // The millisecond timestamp gives each capture its own file inside the capturas
                // folder.
                val archivo = File(base, "foto_${System.currentTimeMillis()}.jpg")
                // The authority must match a FileProvider configured for packageName +
                // ".archivos". If it does not, getUriForFile throws and only the photo option is
                // dropped.
                val uri = FileProvider.getUriForFile(
                    actividad, "${actividad.packageName}.archivos", archivo
                )
                // Set while the intent is built, so the result callback in lanzador can fall back
                // to it.
                fotoDeLaCamara = uri
                lista.add(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            } catch (e: Exception) {
                Bitacora.e("Sin cámara de fotos en el selector", e)
            }
        }
        // Video capture gets no EXTRA_OUTPUT, so the camera app picks the location and returns the
        // URI in the result data, which parseResult reads.
        if (quiereVideo) lista.add(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
        // Descartar los intentos que ninguna app del sistema pueda atender
        return lista.filter { it.resolveActivity(actividad.packageManager) != null }
    }

    /** ¿La captura del input trajo bytes? */
    private fun pesaAlgo(uri: Uri): Boolean = try {
        // Reads a single byte: -1 means the file is empty, and a null stream or any exception also
        // counts as empty.
        actividad.contentResolver.openInputStream(uri)?.use { it.read() != -1 } == true
    } catch (e: Exception) {
        false
    }

    /** Borra la foto tomada desde el input y no adjuntada. */
    private fun limpiarCaptura() {
        // There is nothing to delete when no capture was offered.
        val uri = fotoDeLaCamara ?: return
        fotoDeLaCamara = null
        try {
            // Deletion goes through the content resolver to the FileProvider file in the cache.
            // Failures are ignored.
            actividad.contentResolver.delete(uri, null, null)
        } catch (e: Exception) {
        }
    }
}
