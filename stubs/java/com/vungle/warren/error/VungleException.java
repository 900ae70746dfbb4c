// Stand-in for the Vungle SDK's VungleException (com.vungle.warren.error), written from the calls in mediation/adapters/vungle; not the real SDK.
package com.vungle.warren.error;

public class VungleException extends Exception {
    /**
     * Takes a message here; Vungle's is built from an int exception code.
     */
    public VungleException(String message) {
        super(message);
    }
}
