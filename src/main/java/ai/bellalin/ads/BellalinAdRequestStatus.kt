/*
 * Defines the closed set of status values the SDK reports for initialization, ad loading and
 * showing. Each value carries a readable message fixed when it is built. Fixed cases are
 * singletons, while cases taking caller text fall back to a default when given null. Adapter-level
 * failures sit in a nested sealed group, and KEYNAMESTATUS supplies reason templates that a key
 * name is substituted into. Because the hierarchy is sealed, a `when` over it can be exhaustive.
 */
package ai.bellalin.ads

/**
 * Error codes returned by the SDK
 */
sealed class BellalinAdRequestStatus(val message: String) {
    /**
     * Object cases are singletons, so callers can match them by identity or with `is` and always
     * read the same message.
     */
    object OSNotSupported :
        BellalinAdRequestStatus("SDK failed to initialize because the minimum supported Android version is 19")

    object InvalidAppId :
        BellalinAdRequestStatus("SDK failed to initialize because the app id is invalid")

    object ConfigFetchFailed :
        BellalinAdRequestStatus("SDK failed to initialize because config fetch failed")

    object ServerUnreachable :
        BellalinAdRequestStatus("SDK failed to initialize because no internet connection is available")

    object UnKnownError :
        BellalinAdRequestStatus("SDK could not be initialized; an unexpected error was encountered.")

    object NetworkUnreachable :
        BellalinAdRequestStatus("Ad failed to load because no internet connection is available")

    /**
     * Another NoFill is nested in AdapterAdRequestStatus, so code must use the qualified name to
     * tell the two apart.
     */
    object NoFill : BellalinAdRequestStatus("Server did not return an ad")

    object RequestInvalid :
        BellalinAdRequestStatus("An invalid ad request was sent and was rejected by the Ad Network. Please validate the ad request and try again")

    object InvalidLoadRequest :
        BellalinAdRequestStatus("Failed to complete this load call because a load is already in progress")

    object FetchTimeout :
        BellalinAdRequestStatus("The Ad Request timed out waiting for a response from the network. This can be caused due to a bad network connection. Please try again after a few minutes.")

    object InternalError :
        BellalinAdRequestStatus("SDK failed due to an internal error.")

    /**
     * A null message selects the default text; any non-null message is used verbatim in its place.
     */
    class ServerError(message: String?) :
        BellalinAdRequestStatus(
            message
                ?: "The Ad Server encountered an error when processing the ad request. This may be a transient issue. Please try again in a few minutes"
        )

    object AdActive :
        BellalinAdRequestStatus("A new request to show an ad is sent to the SDK while this ad is already shown to the user")

    object ConfigurationError :
        BellalinAdRequestStatus("Invalid configuration is supplied, please supply valid inputs")

    object MonetizationDisabled :
        BellalinAdRequestStatus("Failed to load an ad because MonetizationDisabled flag is enabled")

    object SdkNotInitialized : BellalinAdRequestStatus("SDK has not been initialized.")

    object AuctionTimeOut :
        BellalinAdRequestStatus("Failed to get an ad because the auction timed out")

    object RenderTimeout : BellalinAdRequestStatus("Bid took too long to render.")

    object AuctionNoFill :
        BellalinAdRequestStatus("No ads to show because the auction did not return a winning bid")

    object MissingRequiredDependencies :
        BellalinAdRequestStatus("SDK did not find the mandatory dependency")

    object InValidAdResponse : BellalinAdRequestStatus("The response received could not be parsed.")

    object InvalidAdSize :
        BellalinAdRequestStatus("Banner ad size is invalid")

    /**
     * Nested members that extend this class can be matched as a group with `is
     * AdapterAdRequestStatus` and still count as BellalinAdRequestStatus values.
     */
    sealed class AdapterAdRequestStatus(message: String) : BellalinAdRequestStatus(message) {

        class AdapterNotFound(adapterName: String = "") :
            BellalinAdRequestStatus("The $adapterName adapter requested is either not included or the configuration is invalid")

        object AuctionTimeOut :
            BellalinAdRequestStatus("Failed to get an ad because the auction timed out")

        object LineItemTimeOut : AdapterAdRequestStatus("The network adapter timed out")

        // A null customMessage falls back to the default text, the same pattern the following
        // nullable-message classes use.
        class AdapterError(customMessage: String? = null) :
            AdapterAdRequestStatus(customMessage ?: "Adapter load failed due to an unknown reason.")

        class FailedToShow(customMessage: String? = null) :
            AdapterAdRequestStatus(customMessage ?: "Ad Show Failed.")

        class NoFill(customMessage: String? = null) :
            AdapterAdRequestStatus(customMessage ?: "Adapter did not return an ad")

        class InvalidAdMarkup(customMessage: String? = null) :
            AdapterAdRequestStatus(customMessage ?: "The Ad markup is\n1.empty\n2.invalid")

        class ObjectCreationFailed(customMessage: String? = null) :
            AdapterAdRequestStatus(customMessage ?: "Adapter Object Creation failed\nMandatory param missing")

        // The template's placeholder is replaced case-insensitively. For example, keyname "appKey"
        // with INVALID_KEY_FORMAT gives "Adapter Configuration is not valid due to Invalid appKey
        // format".
        class InvalidAdapterConfig(keyname: String, keynamestatus: KEYNAMESTATUS) : AdapterAdRequestStatus("Adapter Configuration is not valid due to ${keynamestatus.value.replace("<key_name>", keyname, true)}")

        // With CUSTOM_MESSAGE the template is only the placeholder, so the whole reason becomes
        // the keyname text. For example, "timeout" gives "Adapter failed to initialize due to
        // timeout".
        class AdapterInitializationFailed(keyname: String, keynamestatus: KEYNAMESTATUS) : AdapterAdRequestStatus("Adapter failed to initialize due to ${keynamestatus.value.replace("<key_name>", keyname, true)}")

        // errorReason becomes the message directly, with no default text.
        class S2SRenderError(errorReason: String) : AdapterAdRequestStatus(errorReason)

        // Each value is a template containing the literal placeholder `<key_name>`. The two
        // failure classes above fill it with their keyname argument.
        enum class KEYNAMESTATUS(val value: String) {
            INVALID_KEY("Invalid <key_name>"),
            INVALID_KEY_FORMAT("Invalid <key_name> format"),
            CUSTOM_MESSAGE("<key_name>")
        }
    }
}
