/*
 * Marks whether a load is still running, finished or failed.
 */
package ai.bellalin.prime

enum class LoadState { LOADING, LOADED, FAILED }
