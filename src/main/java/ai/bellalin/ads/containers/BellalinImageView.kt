/*
 * A FrameLayout that can only be built once SdkInitializer reports ready, throwing
 * SdkNotInitializedException tagged with the native ad type otherwise.
 */
package ai.bellalin.ads.containers

import ai.bellalin.ads.exceptions.SdkNotInitializedException
import ai.bellalin.prime.AdType
import ai.bellalin.prime.SdkInitializer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class BellalinImageView : FrameLayout {
    /**
     * Only the single-argument constructor stores the context, so after the two-argument
     * constructor this field stays null.
     */
    private var context: Context? = null

    @Throws(SdkNotInitializedException::class)
    constructor(context: Context) : super(context) {
        // can throw SdkNotInitializedException
        if (!SdkInitializer.isSdkReady()) {
            // The check runs after the FrameLayout superclass constructor has already run.
            throw SdkNotInitializedException(AdType.NATIVE.adType)
        }
        this.context = context
    }

    @Throws(SdkNotInitializedException::class)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        // can throw SdkNotInitializedException
        if (!SdkInitializer.isSdkReady()) {
            throw SdkNotInitializedException(AdType.NATIVE.adType)
        }
    }
}
