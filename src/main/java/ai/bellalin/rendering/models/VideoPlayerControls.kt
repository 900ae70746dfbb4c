/*
 * Carries two player flags, mute and autoplay, which stay false unless something sets them.
 */
package ai.bellalin.rendering.models

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors

/**
 * Player settings sent with the native video asset's JSON.
 */
@KeepFieldsAndConstructors
class VideoPlayerControls {
    var muteByDefault = false
    var autoPlay = false
}
