/*
 * Holds user targeting data in a singleton: location, ppmVer, PPID, an extras JSON object with the
 * gender and custom ids taken from it, and a build type. Setters update memory and queue a write
 * to the bellalin_user_info store on a background coroutine. restoreState refills from that store
 * only the fields that are still null, and reruns each setter. buildUserInfo merges extras, custom
 * ids and the PPID into a new JSONObject on each call.
 */
package ai.bellalin.core

import ai.bellalin.common.sdk.BaseBellalinInit.GENDER
import ai.bellalin.common.sdk.BaseBellalinInit.BellalinBuildType
import android.location.Location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object UserInfo {
    private val TAG = UserInfo::class.java.simpleName
    const val USER_INFO_PREFS = "bellalin_user_info"
    const val LOCATION_KEY = "user_location"
    const val PPM_VER_KEY = "user_ppmVer"
    const val PPID_KEY = "ppid"
    const val EXTRAS_KEY = "user_extras"

    private var        location: Location? = null
    private var        ppmVer:   String?   = null
    private var        ppid:     String?   = null

    private var        customIds: JSONArray? = null
    private var        ppidJson:  JSONObject? = null
    /**
     * Background scope for all store access; each write is launched separately, so the order in
     * which writes finish is not fixed.
     */
    private val        scope = CoroutineScope(Job() + Dispatchers.Default)

    private var extras: JSONObject? = null
    private var buildType: BellalinBuildType = BellalinBuildType.ROW

    private var gender: Int? = null

    fun setBuildType(buildType: BellalinBuildType) {
        this.buildType = buildType
    }
    fun getBuildType(): BellalinBuildType {
        return this.buildType
    }


    fun setLocation(loc: Location?) {
        // savePref stores null as "", which loadPref reads back as absent.
        savePref(LOCATION_KEY, loc?.let { formatLocation(it) })
        location = loc
    }

    fun setPpmVer(ver: String?) {
        savePref(PPM_VER_KEY, ver)
        ppmVer = ver
    }

    /**
     * A non-null id becomes {"idType":"PPID","value":id} for buildUserInfo to append; null makes
     * buildUserInfo strip PPID entries instead.
     */
    fun setPpid(id: String?) {
        if(id != null) {
            ppidJson = JSONObject().apply {
                put("idType", "PPID")
                put("value", id)
            }
        } else {
            ppidJson = null
        }
        savePref(PPID_KEY, id)
        ppid = id
    }
    /**
     * Mutates the passed object: "im_customIds" is removed and kept as customIds, and a value that
     * is not a JSONArray makes the cast throw, while "gender" stays in the object. customIds is
     * never reset here, so earlier ids survive.
     */
    fun setExtras(extras: JSONObject?) {
        if (extras == null) {
            gender = null
        }
        this.extras = extras?.apply {
            // 1 = male, 2 = female
            gender = when (optInt("gender", Integer.MIN_VALUE)) {
                GENDER.MALE.value -> 1
                GENDER.FEMALE.value -> 2
                else -> null
            }
            remove("im_customIds")?.let {
                customIds = it as JSONArray
            }
        }
        extras?.toString().apply {
            savePref(EXTRAS_KEY, this ?: "")
        }
    }

    /**
     * Works on a parsed copy of extras, so the stored object keeps its gender. customIds are
     * merged only into an existing "customIds" array; the PPID entry is then appended, and the
     * array is created if needed. Example: extras {"customIds":[A]}, customIds [B] and ppid "x"
     * give [A, B, {PPID, x}].
     */
    fun buildUserInfo(): JSONObject {

        val userInfo =  extras?.toString()?.let {
            JSONObject(it).apply {
                remove("gender")

                customIds?.let { customIdsArr ->
                    optJSONArray("customIds")?.let { targetArr ->
                        for (i in 0 until customIdsArr.length()) {
                            targetArr.put(customIdsArr.getJSONObject(i))
                        }
                    }
                }
            }
        } ?: JSONObject()

        val ppidAdded = ppidJson?.let {
            val idArr = userInfo.optJSONArray("customIds") ?: JSONArray()
            userInfo.put("customIds", idArr.put(it))
        }

        // ppidAdded is null only when ppidJson is null; the loop runs backwards so removals do not
        // shift the indices still to be checked.
        if (ppidAdded == null) {
            // Without a PPID set, drop any PPID entries left in the custom ids
            userInfo.optJSONArray("customIds")?.let { ids ->
                for (i in ids.length() - 1 downTo 0) {
                    if(ids.getJSONObject(i).get("idType") == "PPID") {
                        ids.remove(i)
                    }
                }
            }
        }

        return userInfo
    }

    fun savePref(key: String, value: Any?) {
        // Null is stored as "", so a cleared value is not restored.
        (value ?: "").let {
            scope.launch {
                AppContextHolder.getContext()?.let { context ->
                    KeyValueStore.getInstance(context, USER_INFO_PREFS).put(key, it)
                }

            }
        }
    }

    /**
     * Waits for the read and returns null when there is no context or the value is a sentinel: Int
     * or Long MIN_VALUE, an empty string, or Boolean false, since a Boolean's own value serves as
     * its validity.
     */
    private suspend fun loadPref(prefKey: String, default: Any): Any? {
        return scope.async {
            AppContextHolder.getContext()?.let { context ->
                KeyValueStore.getInstance(context, USER_INFO_PREFS).getValue(prefKey, default)?.let {
                    when(it) {
                        is Boolean -> it
                        is Int -> it != Integer.MIN_VALUE
                        is Long -> it != Long.MIN_VALUE
                        is String -> it.isNotEmpty()
                        else -> true
                    }.let { valid ->
                        if(valid) it else null
                    }
                }
            }
        }.await()
    }

    fun getExtras(): JSONObject? {
        return extras
    }

    fun getGender(): Int? {
        return gender
    }

    fun getLocation(): Location? {
        return location
    }
    fun getPpmVer(): String? {
        return ppmVer
    }


    fun getPpid(): String? {
        return ppid
    }

    fun getPpidJson(): JSONObject? {
        return ppidJson
    }

    fun setPpidJson(json: JSONObject?) {
        ppidJson = json
    }


    fun formatLocation(loc: Location): String {
        return "${loc.latitude} ," +
                "${loc.longitude} ," +
                "${loc.accuracy} ," +
                "${loc.time}"
    }

    suspend fun restoreState() {
        // Each field comes from memory if it is set and from the store otherwise; the setter runs
        // either way, which writes the value to the store again.
        withContext(Dispatchers.Main.immediate){
            setPpmVer(ppmVer ?: loadPref(PPM_VER_KEY, "") as String?)

            setExtras(extras ?: (loadPref(EXTRAS_KEY, "") as? String)?.let {
                try {
                    JSONObject(it)
                } catch ( e: JSONException ) {
                    null
                }
            })


            setPpid(ppid ?: loadPref(PPID_KEY, "") as String?)

            if(location == null) {
                var restoredLocation: Location? = null
                (loadPref(LOCATION_KEY, "") as String?)?.let {
                    val locVals = it.split(",".toRegex())
                    try {
                        val loc = Location("")
                        // Assigned before parsing, so a short or malformed string still leaves a
                        // partly filled Location: "1.5 ,2.0" sets latitude and longitude, then
                        // index 2 throws and accuracy stays 0.
                        restoredLocation = loc
                        loc.latitude = locVals[0].toDouble()
                        loc.longitude = locVals[1].toDouble()
                        loc.accuracy = locVals[2].toFloat()
                        loc.time = locVals[3].toLong()
                    } catch (e: Exception) {
                        LogConfig.logger.logWithThrowable(TAG, "Failed to retrieve location from preferences", e)
                    }
                }
                setLocation(restoredLocation)
            }
        }

    }

    /**
     * The setters' "" writes may land before or after keyStore.clear(), and loadPref reads either
     * result as absent; ppmVer stays in memory and is written back, and customIds is kept.
     */
    fun clear() {
        gender = null
        setLocation(null)
        setExtras(null)
        setPpid(null)
        scope.launch {
            AppContextHolder.getContext()?.let { context ->
                val keyStore = KeyValueStore.getInstance(context, USER_INFO_PREFS)
                keyStore.clear()
                ppmVer?.let {
                    keyStore.put(PPM_VER_KEY, it)
                }
            }
        }
    }

}
