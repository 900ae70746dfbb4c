package ai.bellalin.rendering.controllers.mraid

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.JsonConverter

/**
 * Fields are nullable so missing keys still convert. isValid checks only that each field is
 * present, not what the strings contain.
 */
@KeepFieldsAndConstructors
class OrientationProperties(
    val allowOrientationChange: Boolean?,
    val forceOrientation: String?,
    val direction: String?
) {
    /**
     * Validates the contents of these MRAID properties.
     *
     * @return `true` if all of the properties are valid; `false` otherwise.
     */
    val isValid: Boolean
        get() = (allowOrientationChange != null &&
                forceOrientation != null &&
                direction != null)

    companion object {
        val getConvertor = JsonConverter<OrientationProperties>()
    }
}
