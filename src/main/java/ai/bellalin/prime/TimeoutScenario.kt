/*
 * Keys TimeoutManager's timers: one running timer per scenario.
 */
package ai.bellalin.prime

enum class TimeoutScenario {
    SERVER_REQUEST,
    AUCTION,
    SSWB,
    SHOW,
    CACHE
}
