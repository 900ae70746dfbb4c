/*
 * Holds the key under which PrefsWrapper stores its last-write timestamp.
 */
package ai.bellalin.core

object PrefKeys {
    const val LAST_TS_KEY = "last_ts"
}
