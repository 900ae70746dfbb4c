package ai.bellalin.prime

import ai.bellalin.core.SqliteStore

internal object PrimeVersionInfo : SqliteStore() {
    /**
     * Returns itself, so this one object is the only instance ever used.
     */
    override fun newInstance(): SqliteStore = this

    /**
     * Gives each product display version its own database name, "bellalin-" followed by the
     * displayVersion.
     */
    override val databaseName: String
        get() = PrimeProductInfo.let {
            "${it.name}-${it.displayVersion}"
        }

}
