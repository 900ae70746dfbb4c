// Stand-in for the Unity Ads SDK's BannerErrorInfo (com.unity3d.services.banners), written from the calls in mediation/adapters/unity; not the real SDK.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public final String errorMessage;

    /**
     * Message only; Unity Ads' BannerErrorInfo also carries an errorCode.
     */
    public BannerErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
