package mx.jalsanix.viper.core

/** En qué va el canal de voz. */
enum class EstadoVoz { APAGADO, LLAMANDO, CONECTANDO, LISTO }
