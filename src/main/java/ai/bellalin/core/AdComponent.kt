/*
 * Lets a component react to the app coming to the foreground and to each ad request.
 */
package ai.bellalin.core

/**
 * A component told when the app comes to the foreground and when an ad is requested. Both do
 * nothing unless overridden.
 */
interface AdComponent {
    fun onForeground() {}

    fun onAdRequest() {}
}
