package mx.jalsanix.viper.ui

/** Los permisos que pide la bienvenida. */
enum class Permiso {
    /**
     * Entries with no system permission are requested by opening Ajustes instead.
     */
    AVISOS,
    MICROFONO,
    BATERIA,
    PANTALLA_COMPLETA,
    SUPERPONER,
}
