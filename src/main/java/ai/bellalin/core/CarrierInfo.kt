/*
 * Reads the current network operator from the system TelephonyManager, either as its display name
 * or as an MCC-MNC string. Both lookups log through LogConfig.logger and return null, rather than
 * throwing, when the service is missing or the read fails.
 */
package ai.bellalin.core

import android.content.Context
import android.telephony.TelephonyManager

object CarrierInfo {

    private val TAG = CarrierInfo::class.java.simpleName

    fun getCarrierName(context: Context): String? {
        return try {
            val telManager = context.getSystemService(Context.TELEPHONY_SERVICE)
                    as TelephonyManager?
            telManager?.networkOperatorName
        } catch (ex: Exception) {
            LogConfig.logger.logWithThrowable(
                TAG,
                "Exception occurred while getting carrierInfo"
            )
            null
        }
    }

    fun getMccMnc(context: Context): String? {
        val telManager = context.getSystemService(Context.TELEPHONY_SERVICE)
                as TelephonyManager?
        if (telManager != null) {
            try {
                val networkOperator = telManager.networkOperator
                // The first three characters are the MCC and the rest are the MNC; parsing to Int
                // drops leading zeros, so "310026" gives 310 and 26 and the method returns
                // "310-26".
                val mcc = Integer.parseInt(networkOperator.substring(0, 3))
                val mnc = Integer.parseInt(networkOperator.substring(3))
                return "$mcc-$mnc"
            } catch (e: IndexOutOfBoundsException) {
                LogConfig.logger.logWithThrowable(
                    TAG,
                    "Error while collecting cell info.",
                    e
                )
            } catch (e: NumberFormatException) {
                LogConfig.logger.logWithThrowable(
                    TAG,
                    "Error while collecting cell info.",
                    e
                )
            } catch (ex: Exception) {
                LogConfig.logger.logWithThrowable(
                    TAG,
                    "Exception occurred while getting MCC MNC",
                    ex
                )
            }
        }
        // Reached when the service is missing or any step above threw; an operator string shorter
        // than three characters fails in substring and ends here.
        return null
    }
}
