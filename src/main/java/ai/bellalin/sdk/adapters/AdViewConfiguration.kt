/*
 * Groups the context, optional parent view and width, and reusable view for building an ad view.
 */
package ai.bellalin.sdk.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup

data class AdViewConfiguration(
    val context: Context,
    val parentView: ViewGroup?,
    val parentViewWidth: Int?,
    val convertView: View?
)
