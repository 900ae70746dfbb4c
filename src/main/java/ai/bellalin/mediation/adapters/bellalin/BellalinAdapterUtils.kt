/*
 * Shared strings that the adapters put into load-failure statuses and error logs.
 */
package ai.bellalin.mediation.adapters.bellalin

object BellalinAdapterUtils {
    const val BANNER_SIZE = "Banner size"
    const val CONTEXT = "Context"
    const val INVALID_ACTIVITY_CONTEXT = "Activity is not being passed correctly"
}
