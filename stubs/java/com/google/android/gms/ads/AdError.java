// Stand-in for the Google Mobile Ads SDK's AdError (com.google.android.gms.ads), written from the calls in mediation/adapters/admob; not the real SDK.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    /**
     * Only a message is kept here, whereas the Google Mobile Ads AdError also carries a code and a
     * domain.
     */
    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
