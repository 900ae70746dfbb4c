// Stand-in for the AppLovin SDK's AppLovinAdLoadListener (com.applovin.sdk), written from the calls in mediation/adapters/applovin; not the real SDK.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
