// Stand-in for the Unity Ads SDK's IUnityAdsLoadListener (com.unity3d.ads), written from the calls in mediation/adapters/unity; not the real SDK.
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);

    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
