/*
 * Declares the operations exchanged between an MRAID ad creative and the native container: getters
 * returning positions, sizes, properties, state and version as strings, setters for expand, resize
 * and orientation properties, and commands such as expand, resize, open, close, playVideo and
 * unload. Most members are marked to throw InterruptedException, which Java callers must catch or
 * declare.
 */
package ai.bellalin.rendering

import org.json.JSONException

interface MraidBridge {
    @Throws(InterruptedException::class)
    fun getExpandProperties(): String

    @Throws(InterruptedException::class)
    fun setExpandProperties(expandProperties: String)

    /**
     * Declares JSONException instead, and videoArguments may be null.
     */
    @Throws(JSONException::class)
    fun handleVideoEvent(eventName: String, videoArguments: String?)

    @Throws(InterruptedException::class)
    fun useCustomClose(customClose: Boolean)

    @Throws(InterruptedException::class)
    fun getOrientationProperties(): String

    @Throws(InterruptedException::class)
    fun open(url: String)

    @Throws(InterruptedException::class)
    fun resize()

    fun invokeJSCallback(callback: String)

    @Throws(InterruptedException::class)
    fun close()

    @Throws(InterruptedException::class)
    fun playVideo(url: String)

    fun isViewable(): Boolean

    @Throws(InterruptedException::class)
    fun getMaxSize(): String

    /**
     * Accepts a null url, unlike open and playVideo.
     */
    @Throws(InterruptedException::class)
    fun expand(url: String?)

    @Throws(InterruptedException::class)
    fun getResizeProperties(): String

    @Throws(InterruptedException::class)
    fun setOrientationProperties(orientationProperties: String)

    @Throws(InterruptedException::class)
    fun unload()

    @Throws(InterruptedException::class)
    fun setResizeProperties(resizeProperties: String)

    @Throws(InterruptedException::class)
    fun getCurrentPosition(): String

    fun getPlacementType(): String

    fun getState(): String

    fun getVersion(): String

    @Throws(InterruptedException::class)
    fun notifyFailure(errorReason: String?)

    /**
     * Orientation and network type come back as Int, unlike the string getters.
     */
    fun getOrientation(): Int

    fun pause()

    fun resume()

    @Throws(InterruptedException::class)
    fun getDefaultPosition(): String

    @Throws(InterruptedException::class)
    fun getScreenSize(): String

    /**
     * The ad reports itself ready (fireAdReady).
     */
    @Throws(InterruptedException::class)
    fun show()

    fun getNetworkType(): Int

    fun onActionSuccess()

    fun onRewardsUnlocked()
}
