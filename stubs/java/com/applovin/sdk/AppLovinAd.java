// Stand-in for the AppLovin SDK's AppLovinAd (com.applovin.sdk), written from the calls in mediation/adapters/applovin; not the real SDK.
package com.applovin.sdk;

/** A loaded ad; the adapters only pass it back to the SDK. */
public class AppLovinAd {
}
