package app.audio

/**
 * Implemented by the application that loads the plugin: it owns the audio core's bridge.
 */
interface AudioCoreWrapper {
    fun getBridge(): AudioCoreBridge
}
