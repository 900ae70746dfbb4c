// Stand-in for the AppLovin SDK's AppLovinAdDisplayListener (com.applovin.sdk), written from the calls in mediation/adapters/applovin; not the real SDK.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
