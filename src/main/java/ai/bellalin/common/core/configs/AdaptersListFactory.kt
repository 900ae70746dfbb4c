/*
 * Returns a new empty adapter list on every get call, and the mediation schema registers it for
 * the adapters field.
 */
package ai.bellalin.common.core.configs

import ai.bellalin.core.ValueProvider

class AdaptersListFactory : ValueProvider<List<MediationServerConfig.Adapters>> {
    override fun get(): List<MediationServerConfig.Adapters> {
        return newAdaptersList()
    }

    fun newAdaptersList(): List<MediationServerConfig.Adapters> {
        return ArrayList<MediationServerConfig.Adapters>()
    }
}
