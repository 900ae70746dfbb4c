/*
 * Gives readers of a parsed VAST ad its media files, trackers, companions and icons as collections
 * they can change, and its chosen media URL and companion through getter and setter pairs.
 */
package ai.bellalin.rendering

/**
 * A parsed VAST ad as the native video asset reads it; VastResponse implements it.
 */
interface VastAd {
    var clickThroughUrl: String?
    val mediaFiles: MutableList<MediaFile>
    val trackers: ArrayList<Tracker>
    val companionAds: MutableList<CompanionAd>
    val icons: MutableList<IconEntity?>
    val optimalVideoFile: MediaFile

    fun getMediaUrl(): String?

    fun setMediaUrl(mediaUrlToPlay: String)

    /**
     * The Linear Duration in milliseconds.
     */
    fun getDuration(): Long

    fun getCompanionAd(): CompanionAd

    fun setCompanionAd(companionAd: CompanionAd?)

    /**
     * The progress tracking event, if the ad has one.
     */
    fun getTrackingEvent(): TrackingEvent?

    suspend fun selectBestMediaFile()
}
