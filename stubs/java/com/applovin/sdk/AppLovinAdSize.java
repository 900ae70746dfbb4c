// Stand-in for the AppLovin SDK's AppLovinAdSize (com.applovin.sdk), written from the calls in mediation/adapters/applovin; not the real SDK.
package com.applovin.sdk;

public enum AppLovinAdSize {
    BANNER,
    LEADER,
    INTERSTITIAL
}
