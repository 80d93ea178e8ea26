package config

/**
 * Build settings; this is not a test build.
 */
object AppConfig {
    const val IS_TEST = false
}
