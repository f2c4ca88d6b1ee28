package mx.jalsanix.viper.core

/** Lo que la pantalla pinta. */
data class VozUi(
    val fase: EstadoVoz = EstadoVoz.APAGADO,
    /** Alguien habla ahora. */
    val hablando: Boolean = false,
    /** La radio que se está oyendo es ajena. */
    val ajeno: Boolean = false,
    val par: Par? = null,
    val aviso: Aviso? = null,
    /** El recurso de texto del aviso. */
    val avisoRes: Int = 0,
    /** El argumento para el texto del aviso. */
    val avisoArg: String? = null,
)
