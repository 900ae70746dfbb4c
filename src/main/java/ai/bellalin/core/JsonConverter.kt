/*
 * Converts objects to and from org.json by reflection. toJson and fromJSON wrap the recursive
 * objectToJson and jsonToObject, logging any exception and returning null instead. Both walk the
 * field list from fieldsOf, and jsonToObject first builds the instance with newInstance before
 * setting fields. The two registries, filled through the chainable register calls before
 * conversion, give the element classes of List and Map fields.
 */
package ai.bellalin.core

import ai.bellalin.common.utils.json.IgnoreField
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Maps an object's fields, its superclasses' included, to and from a JSON object by field name.
 * Static fields and fields marked IgnoreField are skipped. JSONObject and Any fields are kept raw,
 * other objects are nested, and the element class of a List or Map field is read from the
 * ListTypeToken or MapAdapter registered for FieldKey(field name, declaring class). A key absent
 * from the JSON leaves the field's default.
 */
class JsonConverter<T> {
    /**
     * Keyed by field name and the class that declares the field, so a List field inherited from a
     * superclass must be registered with that superclass in its FieldKey.
     */
    private val listTypes = HashMap<FieldKey, ListTypeToken<*>>()
    private val mapTypes = HashMap<FieldKey, MapAdapter<*, *>>()

    fun register(fieldKey: FieldKey, listTypeToken: ListTypeToken<*>): JsonConverter<T> {
        listTypes[fieldKey] = listTypeToken
        return this
    }

    internal fun register(fieldKey: FieldKey, mapAdapter: MapAdapter<*, *>): JsonConverter<T> {
        mapTypes[fieldKey] = mapAdapter
        return this
    }

    /**
     * Null when the object can't be read.
     */
    fun toJson(obj: T): JSONObject? {
        return try {
            objectToJson(obj as Any)
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(TAG, "Failed to convert object to JSON", e)
            null
        }
    }

    /**
     * Null when the JSON does not fit the class.
     */
    fun fromJSON(json: JSONObject, clazz: Class<T>): T? {
        return try {
            jsonToObject(json, clazz)
        } catch (e: Exception) {
            LogConfig.logger.logWithThrowable(TAG, "Failed to convert JSON to ${clazz.simpleName}", e)
            null
        }
    }

    private fun objectToJson(obj: Any): JSONObject {
        val json = JSONObject()
        for (field in fieldsOf(obj.javaClass)) {
            // Null fields are left out of the JSON rather than written as JSON null.
            val value = field.get(obj) ?: continue
            // A field declared as Any keeps its value as it is, even a nested object, instead of
            // going through valueToJson.
            json.put(field.name, if (field.type == Any::class.java) value else valueToJson(value))
        }
        return json
    }

    /**
     * Collections and arrays keep null elements as JSON null, while map entries with a null value
     * are dropped; map keys become their toString, so a key 1 is written as "1".
     */
    private fun valueToJson(value: Any): Any = when (value) {
        is JSONObject, is JSONArray, is String, is Number, is Boolean -> value
        is Char, is Enum<*> -> value.toString()
        is Collection<*> -> JSONArray().apply { value.forEach { put(it?.let(::valueToJson)) } }
        is Array<*> -> JSONArray().apply { value.forEach { put(it?.let(::valueToJson)) } }
        is Map<*, *> -> JSONObject().apply {
            value.forEach { (k, v) -> if (v != null) put(k.toString(), valueToJson(v)) }
        }
        else -> objectToJson(value)
    }

    private fun <C> jsonToObject(json: JSONObject, clazz: Class<C>): C {
        val obj = newInstance(clazz)
        for (field in fieldsOf(clazz)) {
            // A JSON null is treated like an absent key, so the field keeps the value newInstance
            // gave it.
            if (!json.has(field.name) || json.isNull(field.name)) continue
            val value = json.get(field.name)
            val key = FieldKey(field.name, field.declaringClass)
            val converted: Any? = when {
                // Each element goes through jsonToValue with the registered element class; with no
                // token the list is a new ArrayList and the elements stay raw, so nested
                // JSONObjects are not turned into objects.
                List::class.java.isAssignableFrom(field.type) && value is JSONArray -> {
                    val token = listTypes[key]
                    @Suppress("UNCHECKED_CAST")
                    val list = (token?.list as? MutableList<Any?>) ?: ArrayList()
                    for (i in 0 until value.length()) list.add(jsonToValue(value.get(i), token?.valueClass))
                    list
                }
                // Map keys stay strings; values are converted to the adapter's value class, and
                // without an adapter a HashMap of raw JSON values is set.
                Map::class.java.isAssignableFrom(field.type) && value is JSONObject -> {
                    val adapter = mapTypes[key]
                    @Suppress("UNCHECKED_CAST")
                    val map = (adapter?.createMap() as MutableMap<String, Any?>?) ?: HashMap()
                    value.keys().forEach { map[it] = jsonToValue(value.get(it), adapter?.valueClass) }
                    map
                }
                else -> jsonToValue(value, field.type)
            }
            // A value that still doesn't fit the field type makes set throw, which fromJSON turns
            // into null.
            field.set(obj, converted)
        }
        return obj
    }

    /**
     * With no class known, JSON values are kept as they are.
     */
    private fun jsonToValue(value: Any, type: Class<*>?): Any? = when {
        // Numbers skip this shortcut and are converted below; toInt truncates, so a JSON 3.7 read
        // into an Int field becomes 3.
        type == null || type == Any::class.java || type.isInstance(value) && value !is Number -> value
        type == String::class.java -> value.toString()
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as Number).toLong()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (value as Number).toFloat()
        type == Short::class.javaPrimitiveType || type == Short::class.javaObjectType -> (value as Number).toShort()
        type == Byte::class.javaPrimitiveType || type == Byte::class.javaObjectType -> (value as Number).toByte()
        // A JSON string such as "true" is not a Boolean, so the cast throws.
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
        // Matches a constant by its exact name; no match makes first throw, which fromJSON reports
        // as null.
        type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == value.toString() }
        // A nested JSONObject for any other class is built recursively with the same registries.
        value is JSONObject -> jsonToObject(value, type)
        else -> value
    }

    /**
     * Uses the no-argument constructor when there is one, otherwise the shortest constructor with
     * null, zero or false for each argument.
     */
    private fun <C> newInstance(clazz: Class<C>): C {
        // The fewest parameters wins, private constructors included, because access is forced on
        // the next line.
        val constructor = clazz.declaredConstructors.minByOrNull { it.parameterCount }
            ?: throw IllegalArgumentException("${clazz.name} has no constructor")
        constructor.isAccessible = true
        val args = constructor.parameterTypes.map { defaultValue(it) }.toTypedArray()
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(*args) as C
    }

    private fun defaultValue(type: Class<*>): Any? = when (type) {
        Boolean::class.javaPrimitiveType -> false
        Char::class.javaPrimitiveType -> '\u0000'
        Byte::class.javaPrimitiveType -> 0.toByte()
        Short::class.javaPrimitiveType -> 0.toShort()
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        Float::class.javaPrimitiveType -> 0f
        Double::class.javaPrimitiveType -> 0.0
        else -> null
    }

    private fun fieldsOf(clazz: Class<*>): List<Field> {
        val fields = ArrayList<Field>()
        var current: Class<*>? = clazz
        // Walks from the class up through its superclasses, so the class's own fields come before
        // inherited ones.
        while (current != null && current != Any::class.java) {
            current.declaredFields.filterTo(fields) {
                !Modifier.isStatic(it.modifiers) && !it.isSynthetic && !it.name.contains('$') &&
                    !it.isAnnotationPresent(IgnoreField::class.java)
            }
            current = current.superclass
        }
        fields.forEach { it.isAccessible = true }
        return fields
    }

    companion object {
        private val TAG = JsonConverter::class.java.simpleName
    }
}
