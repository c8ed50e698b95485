/*
 * Callbacks for native ad loading, reporting either a loaded NativeAd or no ads; DefaultImpls
 * provides empty bodies.
 */
package com.ixveren.callscreenzvon.ads;

import com.google.android.gms.ads.nativead.NativeAd;

public interface NativeAdListener {
  void onNativeLoaded(NativeAd nativeAd);

  void onNoAds();

  public static final class DefaultImpls {
    public static void onNativeLoaded(NativeAdListener listener, NativeAd nativeAd) {
    }

    public static void onNoAds(NativeAdListener listener) {
    }
  }
}
