package ai.bellalin.rendering.controllers.mraid

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.JsonConverter

/**
 * Fields are nullable so a JSON object with missing keys still converts. isValid needs every field
 * present and both sizes above zero.
 */
@KeepFieldsAndConstructors
class ExpandProperties(val width: Int?, val height: Int?, var useCustomClose: Boolean?, val isModal: Boolean?) {
    /**
     * Validates the contents of these MRAID properties.
     *
     * @return `true` if all of the properties are valid; `false` otherwise.
     */
    val isValid: Boolean
        get() = (width != null && width > 0 &&
                height != null && height > 0 &&
                useCustomClose != null &&
                isModal != null)

    companion object {
        val getConvertor = JsonConverter<ExpandProperties>()
    }
}
