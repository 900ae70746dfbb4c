/*
 * Unchecked exception carrying the BellalinAdRequestStatus that explains why an ad request failed.
 */
package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus

class AdRequestException(val status: BellalinAdRequestStatus) : RuntimeException()
