/*
 * One log tag, the simple name of TimeoutManager, shared across this package.
 */
package ai.bellalin.prime

internal val TAG = TimeoutManager::class.java.simpleName
