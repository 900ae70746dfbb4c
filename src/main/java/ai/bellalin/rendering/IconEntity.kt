package ai.bellalin.rendering

/**
 * A VAST Icon of the linear ad: its program, size, static image and click-through URL.
 */
class IconEntity(
    val program: String?,
    val width: Int,
    val height: Int,
    val resourceUrl: String?,
    val clickThroughUrl: String?
)
