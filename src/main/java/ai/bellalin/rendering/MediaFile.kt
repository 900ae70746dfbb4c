/*
 * Holds one media file's width, nullable URL, delivery and type strings, bitrate, and a settable
 * size.
 */
package ai.bellalin.rendering

class MediaFile(val width: Int, val url: String?, val delivery: String?, val type: String?, val bitrate: Int) {

    /**
     * Starts at 0.0 and is never computed here, so callers must assign it.
     */
    var sizeInMb = 0.0
}
