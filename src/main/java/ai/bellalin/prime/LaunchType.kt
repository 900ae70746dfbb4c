/*
 * Labels the kind of launch, with a display string per constant.
 */
package ai.bellalin.prime

enum class LaunchType(val value: String) {
    APP_OPEN("AppOpen"),
    APP_LAUNCH("AppLaunch")
}
