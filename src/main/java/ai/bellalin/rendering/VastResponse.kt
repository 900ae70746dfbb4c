/*
 * Holds one parsed VAST ad: its media files, trackers, companions, icons, URLs and a duration
 * string, all filled through the add and set calls. selectBestMediaFile picks the media file to
 * play and sets mediaUrl through setOptimalVideoFile. That must happen before optimalVideoFile is
 * read, or the getter throws. getDuration parses durationString again on every call. isSameAs
 * compares list sizes and a few scalar fields rather than list contents.
 */
package ai.bellalin.rendering

import ai.bellalin.core.DeviceInfo
import java.util.concurrent.TimeUnit

class VastResponse : VastAd {
    private var mediaUrl: String? = null

    var durationString: String? = null
    override var clickThroughUrl: String? = null
    override val mediaFiles: MutableList<MediaFile> = ArrayList()

    private var companionAd: CompanionAd? = null
    var vastId: String? = null
    var width = 0
    var videoClickUrl: String? = null
    var skipUrl: String? = null
    var closeUrl: String? = null
    var adSystem: String? = null
    var adDescription: String? = null
    var height = 0
    private var optimalMediaFile: MediaFile? = null
    var progressEvent: TrackingEvent? = null
    override val trackers = ArrayList<Tracker>()
    override val companionAds: MutableList<CompanionAd> = ArrayList()
    override val icons: MutableList<IconEntity?> = ArrayList()
    /**
     * Defaults to NO_ERROR, and hasError is true for any other value.
     */
    var errorCode: ErrorCode = ErrorCode.NO_ERROR

    /**
     * Throws NullPointerException until setOptimalVideoFile has run, which selectBestMediaFile
     * skips when mediaFiles is empty.
     */
    override val optimalVideoFile: MediaFile
        get() = optimalMediaFile!!

    override fun getMediaUrl(): String? {
        return mediaUrl
    }

    override fun getDuration(): Long {
        return parseDurationString()
    }

    /**
     * Throws NullPointerException unless setCompanionAd was given a non-null value.
     */
    override fun getCompanionAd(): CompanionAd {
        return companionAd!!
    }

    override fun setCompanionAd(companionAd: CompanionAd?) {
        this.companionAd = companionAd
    }

    fun addCompanionAd(companion: CompanionAd) {
        companionAds.add(companion)
    }

    fun setOptimalVideoFile(optimalVideoFile: MediaFile) {
        this.optimalMediaFile = optimalVideoFile
        // Keeps mediaUrl in step with the chosen file, which also enables setMediaUrl.
        mediaUrl = optimalVideoFile.url
    }

    fun addIcon(iconEntity: IconEntity) {
        icons.add(iconEntity)
    }

    fun addMediaFile(vastMediaFile: MediaFile) {
        mediaFiles.add(vastMediaFile)
    }

    fun addTracker(tracker: Tracker) {
        trackers.add(tracker)
    }

    override fun setMediaUrl(mediaUrlToPlay: String) {
        // Only replaces a URL that is already set, so the call does nothing before a media file is
        // chosen.
        if (mediaUrl != null) {
            mediaUrl = mediaUrlToPlay
        }
    }

    override fun getTrackingEvent(): TrackingEvent? {
        return progressEvent
    }

    fun isSameAs(vastResponse: VastResponse): Boolean {
        // Two responses with different media files of the same count, and matching URL, duration
        // and error code, count as the same.
        return mediaFiles.size == vastResponse.mediaFiles.size && trackers.size == vastResponse.trackers.size && companionAds.size == vastResponse.companionAds.size && clickThroughUrl == vastResponse.clickThroughUrl && durationString == vastResponse.durationString && errorCode == vastResponse.errorCode
    }

    // Picks the media file closest to the screen width: larger on Wi-Fi, smaller otherwise.
    override suspend fun selectBestMediaFile() {
        val screenWidth: Int = DeviceInfo.screenWidth
        val networkType: Int = DeviceInfo.networkType
        var videoFile: MediaFile
        if (mediaFiles.isNotEmpty()) {
            // bestHigh ends at the narrowest file wider than the screen and bestLow at the widest
            // file narrower than it. A file exactly screen width matches neither, and a width of 0
            // or less is never bestLow.
            var bestHigh = -1
            var bestLow = -1
            var sizeLow = 0
            var sizeHigh = Int.MAX_VALUE
            var i = 0
            while (i < mediaFiles.size) {
                val currentSize: Int = mediaFiles[i].width
                val diff: Int = screenWidth - currentSize
                if (diff < 0 && sizeHigh > currentSize) {
                    sizeHigh = currentSize
                    bestHigh = i
                } else if (diff > 0 && sizeLow < currentSize) {
                    sizeLow = currentSize
                    bestLow = i
                }
                i++
            }
            // Example with a 1080 screen and widths 720, 1280 and 1920: bestHigh is 1280 and
            // bestLow is 720. Wi-Fi plays 1280 and other networks play 720. If every file is
            // exactly 1080 wide, both stay -1 and the first file is used.
            videoFile = if (networkType == DeviceInfo.NetworkType.WIFI.code) {
                if (bestHigh >= 0) {
                    mediaFiles[bestHigh]
                } else if (bestLow < 0) {
                    mediaFiles[0]
                } else {
                    mediaFiles[bestLow]
                }
            } else {
                if (bestLow < 0) {
                    if (bestHigh >= 0) {
                        mediaFiles[bestHigh]
                    } else {
                        mediaFiles[0]
                    }
                } else {
                    mediaFiles[bestLow]
                }
            }
            setOptimalVideoFile(videoFile)
        }
    }

    fun hasError(): Boolean {
        return ErrorCode.NO_ERROR != errorCode
    }

    /**
     * Returns 0 for a null string, or when it has fewer than three ':' parts, since the index
     * error is caught. Digits after '.' are added as written, so "00:01:02.250" gives 62250. A
     * non-numeric part throws NumberFormatException to the caller.
     */
    fun parseDurationString(): Long {
        var millis: Long = 0
        val duration = durationString
        if (duration != null) {
            var hoursMillis: Long = 0
            var minutesMillis: Long = 0
            var secondsMillis: Long = 0
            var fraction: Long = 0
            val split: Array<String> = duration.split(":").toTypedArray()
            try {
                if (duration.contains('.')) {
                    val secondsLeft: Array<String> = split[2].split(".").toTypedArray()
                    hoursMillis = TimeUnit.HOURS.toMillis(split[0].toLong())
                    minutesMillis = TimeUnit.MINUTES.toMillis(split[1].toLong())
                    secondsMillis = TimeUnit.SECONDS.toMillis(secondsLeft[0].toLong())
                    fraction = secondsLeft[1].toLong()
                } else {
                    hoursMillis = TimeUnit.HOURS.toMillis(split[0].toLong())
                    minutesMillis = TimeUnit.MINUTES.toMillis(split[1].toLong())
                    secondsMillis = TimeUnit.SECONDS.toMillis(split[2].toLong())
                }
                millis = hoursMillis + minutesMillis + secondsMillis + fraction
            } catch (_: ArrayIndexOutOfBoundsException) {
            }
        }
        return millis
    }

    companion object {
        private val TAG = VastResponse::class.simpleName!!
    }
}
