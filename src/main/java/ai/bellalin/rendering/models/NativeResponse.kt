/*
 * Maps the top-level native ad JSON onto typed asset fields, and any of them may be missing. The
 * shared converter is set up once, in the companion object, to read clickTrackers as a list of
 * strings.
 */
package ai.bellalin.rendering.models

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.FieldKey
import ai.bellalin.core.JsonConverter
import ai.bellalin.core.ListTypeToken
import ai.bellalin.core.ValueProvider

@KeepFieldsAndConstructors
class NativeResponse {

    var onClick: NativeOnClickModel? = null
    var title: NativeTextAsset? = null
    var rating: NativeTextAsset? = null
    var icon: NativeImageAsset? = null
    var media: NativeMediaAsset? = null
    var description: NativeTextAsset? = null
    var sponsored: NativeTextAsset? = null
    var ctaText: NativeTextAsset? = null
    var adChoices: NativeImageAsset? = null

    companion object {
        /**
         * Registers clickTrackers on NativeOnClickModel as a String list; the provider returns a
         * new ArrayList on each call, so parsed responses never share one list.
         */
        val converter: JsonConverter<NativeResponse> =
            JsonConverter<NativeResponse>().register(
                FieldKey("clickTrackers", NativeOnClickModel::class.java),
                ListTypeToken(object : ValueProvider<MutableList<String>> {
                    override fun get(): MutableList<String> {
                        return ArrayList()
                    }
                }, String::class.java)
            )
    }
}
