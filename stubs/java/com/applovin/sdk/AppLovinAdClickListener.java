// Stand-in for the AppLovin SDK's AppLovinAdClickListener (com.applovin.sdk), written from the calls in mediation/adapters/applovin; not the real SDK.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
