package mx.jalsanix.viper.core

/**
 * Un toque de otra gente: quién toca (id, nombre, avatar), por qué canal y cuándo.
 */
data class Toque(val de: Long, val nombre: String, val avatar: String?, val canal: String, val ts: Long)
