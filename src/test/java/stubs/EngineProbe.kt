package stubs

/** Reads the state of the native audio engine stand-in (stubs/native/kolbaudiolib.c). */
object EngineProbe {
    @JvmStatic external fun isRunning(): Boolean
    @JvmStatic external fun holds(id: Int): Boolean
}
