// Stand-in for the InMobi SDK's InMobiAdRequestStatus (com.inmobi.ads), written from the calls in mediation/adapters/inmobi; not the real SDK.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private final String message;

    public InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
