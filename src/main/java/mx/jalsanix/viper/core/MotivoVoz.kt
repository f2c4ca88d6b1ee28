package mx.jalsanix.viper.core

/** Por qué la voz avisa algo; cada uno tiene su texto en Textos. */
enum class MotivoVoz {
    SIN_LIBRETA, PENDIENTE, OTRA_PLATAFORMA, APAGADO, NO_DISPONIBLE, DEMASIADAS, DEMASIADOS_CANALES,
    SIN_PERMISO_MICRO, SIN_MICRO, MICRO_FALLO, RED, SIN_RESPUESTA, AVISO_ENVIADO, SIN_AVISOS, SIN_SESION,
    GENERICO;

    companion object {
        /** El motivo que manda el servidor, en minúsculas ("demasiadas"); si no se conoce, GENERICO. */
        fun deServidor(motivo: String?): MotivoVoz =
            entries.firstOrNull { it.name.equals(motivo?.trim(), ignoreCase = true) } ?: GENERICO
    }
}
