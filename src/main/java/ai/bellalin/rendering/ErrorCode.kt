/*
 * Maps each VAST failure case to its numeric code and a readable description, with 0 meaning no
 * error.
 */
package ai.bellalin.rendering

/**
 * VAST error codes with their descriptions; code goes into the [ERRORCODE] macro of error
 * trackers.
 */
enum class ErrorCode(val code: Int, val description: String) {
    NO_ERROR(0, "No error"),
    /**
     * The hundreds digit follows VAST grouping: 1xx for XML problems, 4xx for linear ones, 6xx for
     * companion ones.
     */
    SCHEMA_VALIDATION_ERROR(101, "VAST schema validation error"),
    LINEAR_MEDIA_FILE_NOT_FOUND(401, "File not found. Unable to find Linear/MediaFile from URI"),
    MEDIA_PLAY_ERROR(405, "Problem displaying MediaFile"),
    NO_BEST_FIT_COMPANION(601, "Unable to display Companion because creative dimensions do not fit within Companion display area")
}
