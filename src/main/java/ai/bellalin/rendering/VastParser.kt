/*
 * Builds one VastResponse from a VAST document and any Wrapper chain behind it. parseVastXml reads
 * the first document, then fetches and reads each returned VASTAdTagURI in turn. Each Wrapper's
 * trackers therefore add up in the same response, alongside the final InLine ad's content.
 * readVast makes one pull-parser pass, keeping a stack of open element names and attributes and
 * building companions and icons while their elements are open. XmlAttributes copies an element's
 * attributes at its start tag, because the parser's attribute accessors only cover the current
 * start tag.
 */
package ai.bellalin.rendering

import ai.bellalin.common.core.configs.RenderConfig
import ai.bellalin.core.HttpClient
import ai.bellalin.core.NetworkRequest
import ai.bellalin.core.ServiceType
import ai.bellalin.prime.PrimeModule
import android.util.Xml
import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Reads the first Ad of a VAST document into a VastResponse. An InLine ad gives the media files,
 * duration, click-through, trackers, companions and icons. A Wrapper gives its trackers, and its
 * VASTAdTagURI is fetched and read into the same response, up to the render config's
 * maxWrapperLimit; past the limit, or when the fetch fails, the response stays without media
 * files.
 */
internal class VastParser {

    /**
     * Resolved when the parser is built; the wrapper limit and the allowed media and companion
     * types all come from it.
     */
    private val vastConfig = (PrimeModule.resolveConfig(ServiceType.TYPE_RENDER) as RenderConfig).getVastConfig()

    /**
     * Throws VastException with SCHEMA_VALIDATION_ERROR when the XML can't be read or its root is
     * not VAST.
     */
    suspend fun parseVastXml(vastXml: String): VastResponse {
        val vastResponse = VastResponse()
        var wrapperUrl = readVast(vastXml, vastResponse)
        // Counts fetched wrappers: with maxWrapperLimit 2, a chain of three Wrappers fetches two
        // more documents and stops with the third one's VASTAdTagURI unread, leaving no media
        // files.
        var wrapperCount = 0
        while (wrapperUrl != null && wrapperCount < vastConfig.maxWrapperLimit) {
            wrapperCount++
            val response = HttpClient(NetworkRequest(NetworkRequest.HttpMethod.GET, wrapperUrl)).execute()
            // A failed fetch ends the chain quietly, and whatever the earlier documents added is
            // returned.
            if (response.hasError()) break
            // Unlike a failed fetch, a body that is not VAST throws VastException out of
            // parseVastXml.
            wrapperUrl = readVast(response.getBodyText(), vastResponse)
        }
        return vastResponse
    }

    /**
     * Adds one document's first Ad to vastResponse. Returns the VASTAdTagURI of a Wrapper, or null
     * for an InLine ad.
     */
    private fun readVast(vastXml: String, vastResponse: VastResponse): String? {
        try {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(vastXml))
            // nextTag skips the prolog and whitespace to the root start tag, so the loop begins on
            // that tag and VAST sits at the bottom of the stack.
            parser.nextTag()
            if (parser.name != "VAST") throw VastException(ErrorCode.SCHEMA_VALIDATION_ERROR)

            // companion is non-null from a Companion start tag to its end, and icon likewise for
            // Icon; iconResource and iconClickThrough collect the icon's children until the Icon
            // end tag.
            var wrapperUrl: String? = null
            var companion: CompanionAd? = null
            var icon: XmlAttributes? = null
            var iconResource: String? = null
            var iconClickThrough: String? = null
            // Names and attributes of the open elements, outermost first.
            val names = ArrayList<String>()
            val attributes = ArrayList<XmlAttributes>()
            // Cleared at every start and end tag, so only text after the last child tag counts,
            // which is the text of leaf elements; CDATA also arrives as TEXT from next.
            val text = StringBuilder()
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        val attrs = XmlAttributes(parser)
                        names.add(parser.name)
                        attributes.add(attrs)
                        text.setLength(0)
                        // Only Ad, Companion and Icon need work on open: the ad id, a new
                        // companion sized from width and height (0 when missing), and the icon's
                        // attributes kept until its end.
                        when (parser.name) {
                            "Ad" -> vastResponse.vastId = attrs["id"]
                            "Companion" -> companion = CompanionAd(attrs.int("width"), attrs.int("height"))
                            "Icon" -> icon = attrs
                        }
                    }

                    XmlPullParser.TEXT -> text.append(parser.text)

                    XmlPullParser.END_TAG -> {
                        val name = parser.name
                        // Popping before reading parent makes parent the enclosing element; it is
                        // null only when the root closes.
                        val attrs = attributes.removeAt(attributes.size - 1)
                        names.removeAt(names.size - 1)
                        val parent = names.lastOrNull()
                        // Trimmed, so newlines and spaces around a URL in the markup are dropped.
                        val value = text.toString().trim()
                        text.setLength(0)
                        // Values are taken at end tags. A repeated Duration, ClickThrough or
                        // AdSystem keeps the last one, so in a Wrapper chain later documents
                        // overwrite these, while trackers, media files, companions and icons are
                        // appended.
                        when (name) {
                            // Only the first Ad is read.
                            "Ad" -> return wrapperUrl
                            "VASTAdTagURI" -> wrapperUrl = value
                            "AdSystem" -> vastResponse.adSystem = value
                            "Description" -> vastResponse.adDescription = value
                            "Error" -> vastResponse.addTracker(Tracker(value, "error"))
                            "Impression" -> vastResponse.addTracker(Tracker(value, "Impression"))
                            "Duration" -> vastResponse.durationString = value
                            "ClickThrough" -> vastResponse.clickThroughUrl = value
                            "ClickTracking" -> vastResponse.addTracker(Tracker(value, "click"))
                            "MediaFile" -> if (attrs["type"] in vastConfig.allowedMediaContentType) {
                                // Only allowed content types are kept, so a document whose files
                                // are all of other types leaves mediaFiles empty.
                                vastResponse.addMediaFile(
                                    MediaFile(attrs.int("width"), value, attrs["delivery"], attrs["type"], attrs.int("bitrate"))
                                )
                            }

                            "Tracking" -> {
                                // A Tracking element without an event attribute is kept with an
                                // empty event type.
                                val eventType = attrs["event"] ?: ""
                                when {
                                    // Tracking inside an open Companion goes to that companion,
                                    // even a progress event; outside a companion a progress event
                                    // becomes the single progressEvent, and a later one replaces
                                    // it.
                                    companion != null -> companion.addTracker(Tracker(value, eventType))
                                    eventType == "progress" -> vastResponse.progressEvent = TrackingEvent(value, attrs["offset"] ?: "")
                                    else -> vastResponse.addTracker(Tracker(value, eventType))
                                }
                            }

                            "StaticResource" -> when {
                                // While an Icon is open, its StaticResource belongs to the icon;
                                // otherwise a companion keeps it only if creativeType is allowed,
                                // and one outside both is dropped.
                                icon != null -> iconResource = value
                                companion != null && attrs["creativeType"] in vastConfig.allowedCompanionContentType ->
                                    companion.addResource(CompanionAd.Resource(1, value))
                            }

                            "CompanionClickThrough" -> companion?.clickThroughUrl = value
                            // Kept with the ad's trackers, where the video asset looks for them on
                            // a companion click.
                            "CompanionClickTracking" -> vastResponse.addTracker(Tracker(value, "companionClick"))
                            "Companion" -> {
                                // Reset, so Tracking and StaticResource elements after this
                                // Companion fall back to the ad level.
                                companion?.let { vastResponse.addCompanionAd(it) }
                                companion = null
                            }

                            "IconClickThrough" -> iconClickThrough = value
                            "Icon" -> {
                                // A missing resource or click-through gives null, and the resets
                                // below keep one icon's values from carrying over to the next.
                                icon?.let {
                                    vastResponse.addIcon(
                                        IconEntity(it["program"], it.int("width"), it.int("height"), iconResource, iconClickThrough)
                                    )
                                }
                                icon = null
                                iconResource = null
                                iconClickThrough = null
                            }
                        }
                        // The root has closed, so the document is done; an Ad end tag has already
                        // returned earlier.
                        if (parent == null) return wrapperUrl
                    }
                }
                event = parser.next()
            }
            return wrapperUrl
        } catch (e: XmlPullParserException) {
            // Malformed XML and read errors both map to the same schema error as a root that is
            // not VAST.
            throw VastException(ErrorCode.SCHEMA_VALIDATION_ERROR)
        } catch (e: IOException) {
            throw VastException(ErrorCode.SCHEMA_VALIDATION_ERROR)
        }
    }

    /**
     * The attributes of one element by name.
     */
    private class XmlAttributes(parser: XmlPullParser) {
        /**
         * Filled at the start tag, since the END_TAG branch can no longer read attributes from the
         * parser.
         */
        private val values = HashMap<String, String>()

        init {
            for (i in 0 until parser.attributeCount) {
                values[parser.getAttributeName(i)] = parser.getAttributeValue(i)
            }
        }

        operator fun get(name: String): String? = values[name]

        /**
         * 0 when the attribute is missing or not a whole number.
         */
        fun int(name: String): Int = values[name]?.trim()?.toIntOrNull() ?: 0
    }
}
