// Stand-in for the AppLovin SDK's AppLovinAdViewDisplayErrorCode (com.applovin.adview), written from the calls in mediation/adapters/applovin; not the real SDK.
package com.applovin.adview;

public enum AppLovinAdViewDisplayErrorCode {
    /** renderAd was given no ad. */
    NO_AD
}
