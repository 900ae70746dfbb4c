/*
 * Holds an immutable width and height pair with value equality and a custom string form.
 */
package ai.bellalin.rendering

data class Dimensions(val width: Int, val height: Int) {

    override fun toString(): String {
        return "VastIconFallbackImage(width=$width, height=$height)"
    }
}
