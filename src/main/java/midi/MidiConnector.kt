/*
 * Connects a note listener to MIDI input or drops all connections.
 */
package midi

interface MidiConnector {
    fun disconnectAll()
    fun connect(delegate: NoteListener)
}
