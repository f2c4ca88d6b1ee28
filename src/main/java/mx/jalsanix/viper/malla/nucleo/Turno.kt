/*
 * Tracks who holds the shared voice channel, fed by local presses and by incoming voice frames.
 * habla is the current speaker id (0 means free) and ultimaTrama is the time of the last frame.
 * libre, apretar and alLlegarVoz run caducar first, so a speaker silent for longer than
 * SILENCIO_MS loses the turn. apretar, tramaPropia and soltar handle this node's side, alLlegarVoz
 * handles remote speakers, and all of them share this state.
 */
package mx.jalsanix.viper.malla.nucleo

/**
 * El canal de VOZ comparte el aire entre todos los del tramo: solo uno
 * habla a la vez. Este turno sale de oírlo por la malla: cada VOZ_INICIO
 * o VOZ válida renueva al que habla, cada VOZ_FIN lo suelta, y quien
 * lleva más de [SILENCIO_MS] sin tramas se da por caído.
 */
class Turno(private val reloj: () -> Long = { System.currentTimeMillis() }) {

    var habla = 0                    // id del que habla en el aire; 0 = libre
        private set
    // Set only when a remote VOZ_INICIO or VOZ takes a free channel, so later frames from the same
    // speaker keep the first packet id.
    var desdePaquete = 0L            // paquete que abrió el turno
        private set
    private var ultimaTrama = 0L

    /** Nadie está hablando en la malla ahora mismo. */
    val libre: Boolean
        get() { caducar(); return habla == 0 }

    /**
     * Reclama el turno propio (botón apretado). Falla si otro ya lo tiene.
     */
    fun apretar(yo: Int): Boolean {
        caducar()
        // Succeeds when the channel is free or already held by this node; pressing again while
        // holding it only refreshes the timer.
        if (habla != 0 && habla != yo) return false
        habla = yo
        ultimaTrama = reloj()
        return true
    }

    /** Suelta el turno propio: el canal queda libre ya, sin esperar el timeout. */
    fun soltar(yo: Int) {
        if (habla == yo) { habla = 0; desdePaquete = 0L }
    }

    /** Cada trama de voz propia renueva el reclamo de turno. */
    fun tramaPropia() {
        // Refreshes the timer without checking who holds the turn; once frames stop, the turn is
        // lost after 3 seconds.
        ultimaTrama = reloj()
    }

    /**
     * Procesa una VOZ_INICIO/VOZ/VOZ_FIN que llegó de [origen] y reporta
     * si hay que *reproducir su audio*. Mientras el turno es propio o de
     * otro emisor, el audio se descarta: el canal es de uno a la vez.
     * [idPaquete] queda anotado como el paquete que abrió el turno.
     */
    fun alLlegarVoz(tipo: Tipo, origen: Int, idPaquete: Long, yo: Int): Boolean {
        caducar()
        return when (tipo) {
            Tipo.VOZ_INICIO, Tipo.VOZ -> when {
                // While this node holds the turn, incoming audio is not played.
                habla == yo -> false
                habla == 0 || habla == origen -> {
                    if (habla == 0) desdePaquete = idPaquete
                    habla = origen; ultimaTrama = reloj(); true
                }
                else -> false   // otro ya lleva el turno: este audio se pierde
            }
            Tipo.VOZ_FIN -> {
                if (habla == origen) { habla = 0; desdePaquete = 0L }
                // Returns true whenever the channel ends up free, which includes a VOZ_FIN that
                // arrives while nobody held the turn.
                habla == 0
            }
            else -> false
        }
    }

    private fun caducar() {
        // The test is strictly greater: with the last frame at 1000 ms, the turn is still held at
        // 4000 and released at 4001.
        if (habla != 0 && reloj() - ultimaTrama > SILENCIO_MS) {
            habla = 0; desdePaquete = 0L
        }
    }

    companion object {
        const val SILENCIO_MS = 3000L
    }
}
