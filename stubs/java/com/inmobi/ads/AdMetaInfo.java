// Stand-in for the InMobi SDK's AdMetaInfo (com.inmobi.ads), written from the calls in mediation/adapters/inmobi; not the real SDK.
package com.inmobi.ads;

/** Passed with load-success and display callbacks; the adapters read nothing from it. */
public class AdMetaInfo {
}
