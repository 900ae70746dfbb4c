/*
 * Holds one companion creative in mutable lists that the add calls fill and the query calls
 * filter. resourcesOfType picks resources by their byte type, and trackersOf picks trackers by
 * event name.
 */
package ai.bellalin.rendering

/**
 * A VAST Companion: its size, resources, click-through URL and its own trackers (creativeView).
 */
class CompanionAd(val width: Int, val height: Int) {
    var clickThroughUrl: String? = null
    private val resources = ArrayList<Resource>()
    private val trackers = ArrayList<Tracker>()

    fun addResource(resource: Resource) {
        resources.add(resource)
    }

    fun addTracker(tracker: Tracker) {
        trackers.add(tracker)
    }

    /**
     * Builds a new list on each call; it is empty when no resource has the type.
     */
    fun resourcesOfType(type: Byte): List<Resource> = resources.filter { it.type == type }

    fun trackersOf(eventType: String): List<Tracker> = trackers.filter { it.eventType == eventType }

    /**
     * type 1 is a StaticResource image, the kind the native video asset shows.
     */
    class Resource(val type: Byte, val url: String?)
}
