// Stand-in for the Unity Ads SDK's UnityBannerSize (com.unity3d.services.banners), written from the calls in mediation/adapters/unity; not the real SDK.
package com.unity3d.services.banners;

public class UnityBannerSize {
    private final int width;
    private final int height;

    /**
     * No getters here, unlike Unity Ads' getWidth and getHeight.
     */
    public UnityBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
