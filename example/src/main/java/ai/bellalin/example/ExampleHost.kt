/*
 * Acts as the device and its user for the example under Robolectric. Robolectric only records
 * activity starts, so step() is called once per loop pass to act on them. Each pass takes at most
 * one recorded intent. A link with no component is logged. An activity intent is built, set up and
 * shown, and its start time is stored. Screens older than SCREEN_TIME_MS are then closed with back
 * and driven through pause, stop and destroy.
 */
package ai.bellalin.example

import ai.bellalin.rendering.showWindow
import android.app.Activity
import android.app.Application
import android.util.Log
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * What the device and its user do for the example under Robolectric, which only records the
 * activities an app starts: starts each screen the app or the SDK asks for and shows its window, and,
 * as the user, closes it with back once it has been up for a moment. A link opened for a click has no
 * browser here and is only logged.
 */
class ExampleHost(private val app: Application) {
    /**
     * Screens this host has opened, each mapped to the wall-clock time it was shown.
     */
    private val screens = mutableMapOf<ActivityController<out Activity>, Long>()

    /** Runs once per pass of the main looper. */
    fun step() {
        // nextStartedActivity removes the intent it returns. If several activities start at once,
        // they are handled on successive steps.
        val intent = shadowOf(app).nextStartedActivity
        val name = intent?.component?.className
        // An intent with no component class is one that only a browser or another app could
        // handle, such as a click-through URL.
        if (intent != null && name == null) {
            Log.i(TAG, "The user would see ${intent.dataString} in a browser")
        } else if (name != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(name) as Class<out Activity>, intent).setup()
            screen.get().showWindow()
            screens[screen] = System.currentTimeMillis()
        }
        val now = System.currentTimeMillis()
        // filterValues builds a separate map, so removing entries from screens inside forEach does
        // not disturb the iteration.
        screens.filterValues { now - it > SCREEN_TIME_MS }.keys.forEach { screen ->
            screens.remove(screen)
            Log.i(TAG, "The user leaves ${screen.get().javaClass.simpleName} with back")
            // Back is pressed first so the ad's own back handling runs. The lifecycle is then
            // finished by hand, because Robolectric does not do it on finish().
            screen.get().onBackPressed()
            screen.pause().stop().destroy()
        }
    }

    companion object {
        private const val TAG = "ExampleHost"
        /**
         * Measured in real time, so Thread.sleep in the runner's loop is what makes it pass.
         */
        private const val SCREEN_TIME_MS = 1_000L
    }
}
