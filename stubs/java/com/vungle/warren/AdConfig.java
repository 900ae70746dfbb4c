// Stand-in for the Vungle SDK's AdConfig (com.vungle.warren), written from the calls in mediation/adapters/vungle; not the real SDK.
package com.vungle.warren;

/** Passed to loadAd and playAd; the adapters set nothing on it. */
public class AdConfig {
}
