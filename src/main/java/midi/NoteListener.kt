/*
 * Receives note-on events with velocity and note-off events by note number.
 */
package midi

interface NoteListener {
  fun onNoteOn(note: Int, velocity: Double)
  fun onNoteOff(note: Int)
}
