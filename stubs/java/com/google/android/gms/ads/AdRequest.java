// Stand-in for the Google Mobile Ads SDK's AdRequest (com.google.android.gms.ads), written from the calls in mediation/adapters/admob; not the real SDK.
package com.google.android.gms.ads;

/** The adapters set nothing on a request; it is only built and passed to a load. */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
