/*
 * Returns a new empty ad-unit list on every get call, and the mediation schema registers it for
 * the adUnits field.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.core.ValueProvider

class AdUnitsListFactory : ValueProvider<List<MediationServerConfig.AdUnits>> {
    override fun get(): List<MediationServerConfig.AdUnits> {
        return newAdUnitsList()
    }

    fun newAdUnitsList(): List<MediationServerConfig.AdUnits> {
        return ArrayList<MediationServerConfig.AdUnits>()
    }
}
