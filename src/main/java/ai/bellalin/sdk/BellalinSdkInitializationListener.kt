/*
 * Callback for the end of initialisation, usable as a Kotlin lambda.
 */
package ai.bellalin.sdk

/**
 * Told once when SDK (or a network adapter's) initialisation ends: a null error means success.
 */
fun interface BellalinSdkInitializationListener {
    fun onComplete(error: Error?)
}
