/*
 * Feeds byte streams to AudioFileProbe.hasMp3Header: two prefixes are accepted, while a different
 * four-byte start, a second byte one below an accepted one, and a two-byte stream are all
 * rejected.
 */
package audio

import org.junit.Assert.assertEquals
import org.junit.Test

class AudioFileProbeTest {
    /**
     * Values above 127 such as 0xFF wrap to negative bytes, and each probe reads a fresh in-memory
     * stream.
     */
    private fun probe(vararg bytes: Int) = AudioFileProbe.hasMp3Header(bytes.map { it.toByte() }.toByteArray().inputStream())

    @Test
    fun tellsMp3HeadersFromOthers() {
        assertEquals(
            listOf(true, true, false, false, false),
            listOf(probe(0x49, 0x44, 0x33, 0x04), probe(0xFF, 0xFB, 0x90), probe(0x52, 0x49, 0x46, 0x46), probe(0xFF, 0xFA, 0x90), probe(0x49, 0x44))
        )
    }
}
