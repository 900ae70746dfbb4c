// Stand-in for the AppLovin SDK's AppLovinSdkSettings (com.applovin.sdk), written from the calls in mediation/adapters/applovin; not the real SDK.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkSettings {
    /**
     * The context is ignored and no settings are held in this stub, unlike the AppLovin SDK's
     * settings object.
     */
    public AppLovinSdkSettings(Context context) {
    }
}
