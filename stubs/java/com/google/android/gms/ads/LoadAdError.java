// Stand-in for the Google Mobile Ads SDK's LoadAdError (com.google.android.gms.ads), written from the calls in mediation/adapters/admob; not the real SDK.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /**
     * Only a message is kept here, whereas the Google Mobile Ads LoadAdError also carries a code,
     * a domain and response info.
     */
    public LoadAdError(String message) {
        super(message);
    }
}
