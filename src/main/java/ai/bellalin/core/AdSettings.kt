/*
 * Works out screen measures and the current orientation for ad sizing, from the application
 * context in AppContextHolder and the density in DeviceInfo. Conversions round to the nearest
 * whole unit. Without a context, screenSize() falls back to 0x0 and orientation falls back to
 * portrait.
 */
package ai.bellalin.core

import android.content.Context
import android.content.res.Configuration
import android.view.Surface
import android.view.WindowManager
import ai.bellalin.rendering.Dimensions
import kotlin.math.roundToInt

/**
 * Screen measures and orientation for ad sizes, in dp unless a name says px.
 */
object AdSettings {
    private const val DEFAULT_WIDTH = 320
    private const val DEFAULT_HEIGHT = 50

    enum class OrientationType(val value: Int) {
        PORTRAIT(0),
        LANDSCAPE(1),
        REVERSE_PORTRAIT(2),
        REVERSE_LANDSCAPE(3)
    }

    /**
     * Settings of ad rendering; minRatio is the smallest scale factor a companion ad is shown at.
     */
    class Settings(val minRatio: Float = 1.0f)

    /**
     * One shared instance with the default minRatio of 1.0.
     */
    private val settings = Settings()

    fun getSettings(): Settings = settings

    /**
     * Rounds to the nearest pixel: at density 2.75, 50 dp is 137.5 px and becomes 138.
     */
    fun dpToPx(dp: Int): Int = (dp * DeviceInfo.screenDensity).roundToInt()

    /**
     * At density 2.75, 1080 px is about 392.7 dp and becomes 393.
     */
    fun pxToDp(px: Int): Int = (px / DeviceInfo.screenDensity).roundToInt()

    /**
     * The whole screen in dp; 0x0 without a context.
     */
    fun screenSize(): Dimensions {
        // Measures the full display, not the app's window.
        val metrics = AppContextHolder.getContext()?.resources?.displayMetrics ?: return Dimensions(0, 0)
        return Dimensions(pxToDp(metrics.widthPixels), pxToDp(metrics.heightPixels))
    }

    /**
     * The size an ad is requested at when the publisher gives none: a 320x50 banner.
     */
    fun defaultSize(): Dimensions = Dimensions(DEFAULT_WIDTH, DEFAULT_HEIGHT)

    /**
     * The OrientationType value of the screen as the device is held now.
     */
    val orientation: Int
        get() {
            // Without a context the screen is reported as upright portrait.
            val context = AppContextHolder.getContext() ?: return OrientationType.PORTRAIT.value
            @Suppress("DEPRECATION")
            val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)
                ?.defaultDisplay?.rotation ?: Surface.ROTATION_0
            // Any configuration other than landscape, including an undefined one, counts as
            // portrait.
            val portrait = context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
            val reversed = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270
            // The rotation only decides between normal and reversed. A landscape configuration at
            // ROTATION_270 gives REVERSE_LANDSCAPE, value 3.
            return when {
                portrait && !reversed -> OrientationType.PORTRAIT
                portrait -> OrientationType.REVERSE_PORTRAIT
                !reversed -> OrientationType.LANDSCAPE
                else -> OrientationType.REVERSE_LANDSCAPE
            }.value
        }
}
