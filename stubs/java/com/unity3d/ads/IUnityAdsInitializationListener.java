// Stand-in for the Unity Ads SDK's IUnityAdsInitializationListener (com.unity3d.ads), written from the calls in mediation/adapters/unity; not the real SDK.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
