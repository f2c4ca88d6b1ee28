package mx.jalsanix.viper.core

/** La otra persona de un canal: su id en JALSANIX, su nombre y su foto. */
data class Par(val id: Long, val nombre: String, val avatar: String?)
