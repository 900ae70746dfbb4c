package ai.bellalin.common.core.configs

import ai.bellalin.core.ValueProvider

class AdUnitsListFactory : ValueProvider {
    override fun get(): Any {
        // Returns a new empty list on every call, never a shared instance.
        return newAdUnitsList()
    }

    fun newAdUnitsList(): List<MediationServerConfig.AdUnits> {
        return ArrayList<MediationServerConfig.AdUnits>()
    }
}
