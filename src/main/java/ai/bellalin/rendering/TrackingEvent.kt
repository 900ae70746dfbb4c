package ai.bellalin.rendering

import java.util.concurrent.TimeUnit

class TrackingEvent constructor(
        val url: String,
        val offset: String
) {
    enum class OffsetType constructor(value: String) {
        PERCENTAGE("percentage"),
        DURATION("duration")
    }

    var durationMillis: Long
    var percentage: Double

    /**
     * Any offset containing '%' is a percentage; everything else, including an empty offset, is
     * treated as a duration.
     */
    val offsetType: OffsetType
        get() = if (offset.contains("%")) {
            OffsetType.PERCENTAGE
        } else {
            OffsetType.DURATION
        }

    /**
     * Both parses run for every offset, so a well-formed offset normally leaves the other field at
     * its failure sentinel.
     */
    init {
        this.durationMillis = parseDuration()
        this.percentage = parsePercentage()
    }

    /**
     * Hands the URL and the macro map to EventReporter.sendWithMacros, which replaces the macros
     * before sending; nothing is substituted in this class.
     */
    fun sendWithMacros(macroSubstitutions: HashMap<String, String>) {
        EventReporter.sendWithMacros(url, macroSubstitutions)
    }

    // Reads an offset like "25%"; Double.MIN_VALUE when it cannot be parsed.
    fun parsePercentage(): Double {
        var percentage = Double.MIN_VALUE
        try {
            val index = offset.indexOf('%')
            // Without '%', indexOf returns -1 and substring throws, so the sentinel is returned.
            percentage = offset.substring(0, index).toDouble()
        } catch (_: Exception) {
        }
        return percentage
    }

    // Reads an offset like "HH:MM:SS" or "HH:MM:SS.mmm"; Long.MIN_VALUE when it cannot be parsed.
    fun parseDuration(): Long {
        var millis = Long.MIN_VALUE
        val hoursMillis: Long
        val minutesMillis: Long
        val secondsMillis: Long
        // Fewer than three fields makes the index lookups throw, which leaves Long.MIN_VALUE.
        val split: List<String> = offset.split(":")
        try {
            if (this.offset.contains('.')) {
                val secondsLeft: List<String> = split[2].split(".")
                hoursMillis = TimeUnit.HOURS.toMillis(split[0].toLong())
                minutesMillis = TimeUnit.MINUTES.toMillis(split[1].toLong())
                secondsMillis = TimeUnit.SECONDS.toMillis(secondsLeft[0].toLong())
                // The digits after '.' are a fraction of a second: "00:01:02.250" gives 62250, and
                // "00:00:01.5" gives 1500.
                val fraction = (secondsLeft[1] + "00").take(3).toLong()
                millis = hoursMillis + minutesMillis + secondsMillis + fraction
            } else {
                hoursMillis = TimeUnit.HOURS.toMillis(split[0].toLong())
                minutesMillis = TimeUnit.MINUTES.toMillis(split[1].toLong())
                secondsMillis = TimeUnit.SECONDS.toMillis(split[2].toLong())
                millis = hoursMillis + minutesMillis + secondsMillis
            }
        } catch (e: Exception) {
        }
        return millis
    }

}
