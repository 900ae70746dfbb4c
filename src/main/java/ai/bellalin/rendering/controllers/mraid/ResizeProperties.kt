package ai.bellalin.rendering.controllers.mraid

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.JsonConverter

/**
 * isValid needs positive width and height, offsets of zero or more, and a non-empty
 * customClosePosition. allowOffscreen only has to be present.
 */
@KeepFieldsAndConstructors
class ResizeProperties(
    val width: Int?,
    val height: Int?,
    val offsetX: Int?,
    val offsetY: Int?,
    val customClosePosition: String?,
    val allowOffscreen: Boolean?
) {
    /**
     * Validates the contents of these MRAID properties.
     *
     * @return `true` if all of the properties are valid; `false` otherwise.
     */
    val isValid: Boolean
        get() = (width != null && width > 0 &&
                height != null && height > 0 &&
                offsetX != null && offsetX >= 0 &&
                offsetY != null && offsetY >= 0 &&
                customClosePosition != null && customClosePosition.length != 0 &&
                allowOffscreen != null)

    companion object {
        val getConvertor = JsonConverter<ResizeProperties>()
    }
}
