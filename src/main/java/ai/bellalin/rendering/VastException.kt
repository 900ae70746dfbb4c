/*
 * Exception carrying only a VAST error code; equality compares that code.
 */
package ai.bellalin.rendering

data class VastException(val vastErrorCode: ErrorCode): Exception()
