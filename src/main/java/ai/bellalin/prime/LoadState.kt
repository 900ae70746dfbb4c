package ai.bellalin.prime

/**
 * The three possible states of a load.
 */
internal enum class LoadState { LOADING, LOADED, FAILED }
