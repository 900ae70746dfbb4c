/*
 * Shared integer and string constants for markup, container and placement kinds, plus an enum of
 * asset kinds that each carry a fixed text label read through getLabel.
 */
package ai.bellalin.rendering

object AdConstants {

    const val MARKUP_TYPE_HTML = 1
    const val MARKUP_TYPE_NATIVE = 2
    const val CONTAINER_TYPE_ONE = 1
    const val CONTAINER_TYPE_TWO = 2
    const val PLACEMENT_TYPE_TWO = 2
    const val PLACEMENT_TYPE_ONE = 1
    const val FLAG_FOUR = 4
    /**
     * Kept as one comma-separated string rather than a list, so any use of single ids needs a
     * split first.
     */
    const val ALLOWED_ITEM_IDS = "2,3,5,6,7,8,11,12"
    const val AUTOPLAY_FLAGS = "mute,autoplay"
    const val CONFIG_VERSION = "1"

    enum class AssetType (private val label: String) {
        ASSET_TITLE("title"),
        ASSET_RATING("rating"),
        ASSET_CTA("cta"),
        ASSET_SPONSORED("sponsored"),
        ASSET_DESCRIPTION("description"),
        ASSET_MEDIA("media"),
        ASSET_ICON("icon"),
        ASSET_AD_CHOICE("adChoice"),
        ASSET_UNKNOWN("unknown");

        fun getLabel(): String {
            return label
        }
    }

}
