/*
 * Map key pairing a field name with its class; keys match only when both parts match.
 */
package ai.bellalin.core

class FieldKey(val fieldName: String, val originClass: Class<*>) {

    override fun equals(other: Any?): Boolean {
        if (other is FieldKey) {
            return fieldName == other.fieldName && originClass == other.originClass
        }
        return false
    }

    override fun hashCode(): Int {
        // The hash uses the class name, which stays consistent with equals.
        return fieldName.hashCode() + originClass.name.hashCode()
    }
}
