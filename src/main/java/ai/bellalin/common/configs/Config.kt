/*
 * Abstract base for service configs, where subclasses supply JSON output, a type string and
 * stricter isValid rules. Equality compares mType values, while hashCode hashes getType().
 */
package ai.bellalin.common.configs

import ai.bellalin.common.utils.json.IgnoreField
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ServiceType
import org.json.JSONObject

@KeepFieldsAndConstructors
abstract class Config constructor(@IgnoreField var mType: ServiceType) {
    abstract fun toJson(): JSONObject?
    abstract fun getType(): String

    open fun isValid(): Boolean = true

    var expiry: Long = 1000L * 60 * 60 * 24

    override fun equals(other: Any?): Boolean {
        if (other !is Config) {
            return false
        }
        return (this.mType.value == other.mType.value)
    }

    /**
     * This agrees with equals only while getType() returns mType.value, as every subclass here
     * does.
     */
    override fun hashCode(): Int {
        return getType().hashCode()
    }
}
