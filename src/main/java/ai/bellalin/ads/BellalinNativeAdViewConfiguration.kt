/*
 * Holds the view inputs for building an ad view: an optional view to reuse, an optional parent
 * group and a parent width. They are fixed at construction and gathered through a nested Builder
 * whose setters each return the same builder, so calls chain before build.
 */
package ai.bellalin.ads

import android.view.View
import android.view.ViewGroup

class BellalinNativeAdViewConfiguration private constructor(
    val convertView: View?,
    val parentView: ViewGroup?,
    val parentViewWidth: Int
) {

    @Suppress("unused")
    class Builder {
        private var convertView: View? = null
        private var parentView: ViewGroup? = null
        /**
         * Integer.MIN_VALUE marks a width that was never set, and build passes it through
         * unchanged.
         */
        private var parentViewWidth: Int = Integer.MIN_VALUE

        fun setConvertView(convertView: View): Builder {
            this.convertView = convertView
            return this
        }

        fun setParentView(parentView: ViewGroup): Builder {
            this.parentView = parentView
            return this
        }

        fun setParentViewWdith(width: Int): Builder {
            this.parentViewWidth = width
            return this
        }

        fun build(): BellalinNativeAdViewConfiguration {
            return BellalinNativeAdViewConfiguration(convertView, parentView, parentViewWidth)
        }
    }
}
