/*
 * Returns end minus start in milliseconds; the start must not be null.
 */
package ai.bellalin.prime

object DurationUtil {
    @JvmStatic
    fun difference(startTimeMillis: Long?, endTimeMillis: Long): Long? {
        return endTimeMillis - startTimeMillis!!
    }
}
