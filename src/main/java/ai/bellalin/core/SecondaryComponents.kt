/*
 * Ties the location snapshot's lifetime to the init and deInit calls.
 */
package ai.bellalin.core

/**
 * What runs after the primary components: the location signal.
 */
object SecondaryComponents {
    fun init() {
        LocationProvider.start()
    }

    fun deInit() {
        LocationProvider.stop()
    }
}
