package mx.jalsanix.viper.core

import mx.jalsanix.viper.BuildConfig

/**
 * Endpoints y datos de versión de la app.
 */
object Config {
    /** El sitio público. */
    const val SITIO = "https://sitio.example"

    /** Backend de chat; valor por defecto hasta que se fije otro. */
    @Volatile var apiChat: String = "https://backend.example"

    /** Base de voz. */
    @Volatile var vozUrl: String = "https://backend.example"

    /** Prefijo alterno de voz. */
    @Volatile var vozPath: String = BuildConfig.VOZ_PATH

    /** Permite apagar voz/video en tiempo de ejecución. */
    @Volatile var vozActiva: Boolean = true

    /** El chat, bajo /viper del sitio. */
    val CHAT: String get() = "$SITIO/viper"

    /** Dirección del catálogo de versiones. */
    val VERSION_JSON: String get() = "" + SITIO.trimEnd('/')

    /** ¿Hay catálogo de versiones configurado? */
    val HAY_VERSION: Boolean get() = "".isNotBlank()

    /** Sufijo del User-Agent con la versión de la app. */
    val UA_SUFIJO: String get() = " ViperAndroid/${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

    /** El único origen permitido. */
    val ORIGEN_PERMITIDO: String get() = SITIO
}
