/*
 * Tests the mesh core on the plain JVM. Paquete is written to bytes and read back, and damaged
 * input is refused. Relevo floods packets with no duplicates or echoes, keeps a history and
 * expires it on its clock. Turno gives the floor to one speaker at a time, and Cuerpos encodes
 * payloads. Relevo and Turno read time from a lambda over a local var, so tests move time forward
 * by adding to that var and never sleep. Red records every frame that is sent, and tests clear it
 * so each assertion sees only the newest frames.
 */
package mx.jalsanix.viper.malla.nucleo

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NucleoTest {
    /**
     * Keeps each enviar call in order as a (neighbour, bytes) pair; tests read and clear enviados
     * between steps.
     */
    private class Red : Relevo.Salida {
        val enviados = mutableListOf<Pair<String, ByteArray>>()
        override fun enviar(vecino: String, datos: ByteArray) { enviados += vecino to datos }
    }

    @Test fun paqueteIdaYVueltaYRechazos() {
        val p = Paquete(Tipo.TEXTO, Paquete.idDe(5, -1), 5, 3, 1, 0x123456789AL, byteArrayOf(1, 2, 3))
        val b = p.aBytes()
        val l = Paquete.leer(b)!!
        // idDe(5, -1) packs origin 5 into the high 32 bits and -1 into the low 32 bits as
        // FFFFFFFF, which gives 0x00000005FFFFFFFF.
        assertEquals(0x00000005FFFFFFFFL, l.id)
        assertEquals(listOf(Tipo.TEXTO, 5, 3, 1, 0x123456789AL), listOf(l.tipo, l.origen, l.ttl, l.saltos, l.hora))
        assertArrayEquals(byteArrayOf(1, 2, 3), l.cuerpo)
        // A copy cut to 23 bytes must be refused as too short.
        assertNull(Paquete.leer(b.copyOf(23)))                                  // corto
        assertNull(Paquete.leer(b.copyOf().also { it[0] = 0 }))                 // magia
        assertNull(Paquete.leer(b.copyOf().also { it[2] = 2 }))                 // versión
        assertNull(Paquete.leer(b.copyOf().also { it[3] = 0 }))                 // tipo
        // A buffer one byte longer than header plus maximum body must be refused.
        assertNull(Paquete.leer(ByteArray(Paquete.CABECERA + Paquete.CUERPO_MAX + 1)))
        // A hop count of 300 comes back as 255, so it is clamped to the one-byte maximum instead
        // of wrapping to 44.
        assertEquals(255, Paquete.leer(Paquete(Tipo.VOZ, 1, 1, -4, 300, 0, ByteArray(0)).aBytes())!!.saltos)
        // Reenvío: copia con TTL-1 y un salto más; el hola directo y el TTL 0 no se reenvían.
        val r = p.reenviado()!!
        assertEquals(2 to 2, r.ttl to r.saltos)
        assertEquals(3, p.ttl)
        assertFalse(Paquete(Tipo.HOLA_DIRECTO, 1, 1, 3, 0, 0, ByteArray(0)).reenviable)
        assertNull(Paquete(Tipo.TEXTO, 1, 1, 0, 0, 0, ByteArray(0)).reenviado())
    }

    @Test fun relevoInundaSinDuplicadosNiRebotes() {
        val a = Relevo(1); val b = Relevo(2); val red = Red()
        // With one neighbour, emitir sends exactly one frame and returns the packet it built.
        val propio = a.emitir(Tipo.TEXTO, Cuerpos.texto(Cuerpos.Texto("hola")), listOf("B"), red)
        val bytes = red.enviados.single().second
        red.enviados.clear()
        // B lo entrega y lo pasa a todos menos a quien se lo mandó.
        val llegado = b.alLlegar("A", bytes, listOf("A", "C", "D"), red)!!
        assertEquals(propio.id, llegado.id)
        // Forwarding goes to every listed neighbour except the sender "A", in list order.
        assertEquals(listOf("C", "D"), red.enviados.map { it.first })
        val reenviado = Paquete.leer(red.enviados[0].second)!!
        // The forwarded copy has one less TTL and one hop, so a freshly emitted packet starts with
        // zero hops.
        assertEquals(propio.ttl - 1 to 1, reenviado.ttl to reenviado.saltos)
        red.enviados.clear()
        assertNull(b.alLlegar("C", bytes, listOf("A", "C"), red))              // duplicado
        assertNull(a.alLlegar("B", reenviado.aBytes(), listOf("B"), red))      // rebote propio
        assertNull(b.alLlegar("A", byteArrayOf(9, 9), listOf("C"), red))       // basura
        assertTrue(red.enviados.isEmpty())
        // Con TTL 0 se entrega pero ya no viaja.
        val c = Relevo(3)
        // A fresh relay still delivers a TTL 0 packet, but sends nothing even though neighbour "X"
        // is listed.
        assertNotNull(c.alLlegar("A", Paquete(Tipo.ALERTA, Paquete.idDe(9, 1), 9, 0, 3, 0, ByteArray(0)).aBytes(), listOf("A", "X"), red))
        assertTrue(red.enviados.isEmpty())
    }

    @Test fun historialSeVuelcaYSePurga() {
        var ahora = 1_000_000L
        // The clock lambda reads ahora, so the later additions to ahora age the vistos and
        // guardados entries.
        val r = Relevo(1, reloj = { ahora }); val red = Red()
        // Sent with no neighbours, so nothing leaves, but the alert with panicoId 77 still goes
        // into the history.
        r.emitir(Tipo.ALERTA, Cuerpos.alerta(Cuerpos.Alerta(true, "auxilio", 0.0, 0.0, 77)), emptyList(), red)
        r.emitir(Tipo.VOZ, ByteArray(4), emptyList(), red)                       // la voz no se guarda
        val texto = Paquete(Tipo.TEXTO, Paquete.idDe(2, 1), 2, 2, 1, ahora, Cuerpos.texto(Cuerpos.Texto("x"))).aBytes()
        r.alLlegar("B", texto, emptyList(), red)
        // A new neighbour gets the stored packets in the order they were stored; the voice frame
        // is absent.
        r.alNuevoVecino("N", red)
        val volcados = red.enviados.map { Paquete.leer(it.second)!! }
        assertEquals(listOf(Tipo.ALERTA, Tipo.TEXTO), volcados.map { it.tipo })
        // The relay's own alert is sent as emitted, with TTL 3.
        assertEquals(3, volcados[0].ttl)                                         // lo propio, tal cual
        // The foreign text was stored with TTL 2 and 1 hop and is sent as its forwarded form, 1
        // and 2.
        assertEquals(1 to 2, volcados[1].ttl to volcados[1].saltos)              // lo ajeno, como reenvío
        // Removes only the alert whose panicoId is 77; the text stays.
        r.olvidarPanico(77)
        assertEquals(listOf(Tipo.TEXTO), r.guardadosAhora.map { it.tipo })
        // Pasada la ventana de vistos, lo que sigue en el historial tampoco vuelve a entrar.
        ahora += Relevo.VENTANA_VISTOS_MS + 1
        // The vistos entry has expired, but the text is still in guardados, so it is refused
        // anyway and nothing is forwarded to C or D.
        assertNull(r.alLlegar("C", texto, listOf("C", "D"), red))
        assertEquals(listOf(Tipo.TEXTO), r.guardadosAhora.map { it.tipo })
        ahora += Relevo.VIDA_GUARDADOS_MS + 1
        // After the history lifetime has also passed, purgar empties both guardados and the seen
        // set.
        r.purgar()
        assertTrue(r.guardadosAhora.isEmpty())
        assertEquals(0, r.vistosAhora)
    }

    @Test fun turnoDeUnoALaVezYSilencio() {
        var ahora = 1000L
        val t = Turno { ahora }
        // Speaker 7 takes the free floor, and desdePaquete records 70.
        assertTrue(t.alLlegarVoz(Tipo.VOZ_INICIO, 7, 70, yo = 1))
        assertFalse(t.apretar(1))                                                // otro tiene el aire
        assertFalse(t.alLlegarVoz(Tipo.VOZ, 8, 80, yo = 1))                      // un tercero no entra
        assertEquals(70L, t.desdePaquete)
        // Exactly SILENCIO_MS after time 1000 the floor is still held; one millisecond more frees
        // it, so the timeout is strictly greater than.
        ahora += Turno.SILENCIO_MS
        assertFalse(t.libre)
        ahora += 1
        assertTrue(t.libre)                                                      // se cayó por silencio
        assertTrue(t.apretar(1))
        assertFalse(t.alLlegarVoz(Tipo.VOZ, 7, 71, yo = 1))                      // mientras hablo no se oye a otros
        t.soltar(1)
        assertTrue(t.libre)
        // When the floor is free, a VOZ with no VOZ_INICIO before it is accepted, and VOZ_FIN
        // leaves the floor free.
        assertTrue(t.alLlegarVoz(Tipo.VOZ, 7, 72, yo = 1))
        assertTrue(t.alLlegarVoz(Tipo.VOZ_FIN, 7, 73, yo = 1))
        assertTrue(t.libre)
    }

    @Test fun cuerposIdaYVueltaYRecortes() {
        // Battery 300 is clamped to 255 when encoded.
        val h = Cuerpos.leerHola(Cuerpos.hola(Cuerpos.Hola("Ana", 300, 19.4, -99.1)))!!
        assertEquals(listOf("Ana", 255, 19.4, -99.1), listOf(h.nombre, h.bateria, h.lat, h.lng))
        // A 500-character alert text comes back cut to TEXTO_ALERTA_MAX.
        val a = Cuerpos.leerAlerta(Cuerpos.alerta(Cuerpos.Alerta(true, "x".repeat(500), 1.5, 2.5, 42)))!!
        assertEquals(Cuerpos.TEXTO_ALERTA_MAX, a.texto.length)
        assertEquals(listOf(true, 1.5, 2.5, 42L), listOf(a.panico, a.lat, a.lng, a.panicoId))
        assertEquals("hola", Cuerpos.leerTexto(Cuerpos.texto(Cuerpos.Texto("  hola  ")))!!.texto)
        assertEquals(9L, Cuerpos.leerFinPanico(Cuerpos.finPanico(Cuerpos.FinPanico(9)))!!.panicoId)
        // A three-byte alert body is too short for its fields and gives null.
        assertNull(Cuerpos.leerAlerta(byteArrayOf(1, 0, 50)))                   // cuerpo corto
        assertNull(Cuerpos.leerFinPanico(ByteArray(3)))
        val emoji = "a".repeat(39) + "\uD83D\uDE00"
        // The string is 41 chars: 39 letters and a surrogate pair. Cutting at 40 would split the
        // pair, so it cuts at 39.
        assertEquals(39, Cuerpos.recorta(emoji, 40).length)                      // no parte el par
    }
}
