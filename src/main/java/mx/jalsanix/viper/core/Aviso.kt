package mx.jalsanix.viper.core

/** Aviso con su motivo y sus segundos. */
data class Aviso(
    val motivo: MotivoVoz,
    val segundos: Int = 0,
)
