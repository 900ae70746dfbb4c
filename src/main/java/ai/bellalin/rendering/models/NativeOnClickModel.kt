/*
 * Describes the click action of a native ad and its click tracker URLs.
 */
package ai.bellalin.rendering.models

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors

@KeepFieldsAndConstructors
class NativeOnClickModel {
    var url: String? = null
    var openMode = 0
    var clickTrackers: List<String>? = null
}
