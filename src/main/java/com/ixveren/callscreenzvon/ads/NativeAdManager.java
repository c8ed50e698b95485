/*
 * Keeps a list of loaded native ads and hands out the newest one. nextAd may ask AdHelper for
 * another load, passing this manager as the NativeAdListener. onNativeLoaded wraps each arrival
 * with a rising index, stores it and forwards it to the Listener, while onNoAds is simply passed
 * through. releaseAd and destroy free the ads, and lookups yield null while KeyStorage reports
 * native ads disabled.
 */
package com.ixveren.callscreenzvon.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;
import com.ixveren.callscreenzvon.data.repository.KeyStorage;

import java.util.ArrayList;

public final class NativeAdManager implements NativeAdListener {
  private final AdHelper adHelper;
  private final Context context;
  private int counter;
  private ArrayList<NativeAdWrapper> ads;
  private final KeyStorage keyStorage;
  private NativeAdManager.Listener listener;

  public NativeAdManager(KeyStorage keyStorage, Context context, NativeAdManager.Listener listener) {
    this.keyStorage = keyStorage;
    this.context = context;
    this.listener = listener;
    this.adHelper = new AdHelper(false);
    this.ads = new ArrayList<>();
  }

  // Default-argument bridge: requestNew defaults to true
  public static NativeAdWrapper nextAd$default(NativeAdManager manager, boolean requestNew, int mask, Object marker) {
    if((mask & 1) != 0) {
      requestNew = true;
    }

    return manager.nextAd(requestNew);
  }

  private final NativeAdWrapper currentAd() {
    NativeAdWrapper ad;
    if(this.keyStorage.isNativeEnabled()) {
      if(this.ads.isEmpty()) {
        ad = null;
      } else {
        ad = this.ads.get(this.ads.size() - 1);
      }
    } else {
      ad = null;
    }

    return ad;
  }

  @Override
  public void onNoAds() {
    NativeAdManager.Listener currentListener = this.listener;
    if(currentListener != null) {
      currentListener.onNoAds();
    }

  }

  @Override
  public void onNativeLoaded(NativeAd nativeAd) {
    Log.d("Loaded ads", "onNativeLoaded");
    // Each wrapper starts with count 0 and takes the next counter value, so the first three ads
    // get indexes 0, 1 and 2.
    NativeAdWrapper wrapper = new NativeAdWrapper(0, nativeAd, this.counter++);
    this.ads.add(wrapper);
    NativeAdManager.Listener currentListener = this.listener;
    if(currentListener != null) {
      currentListener.onAdLoaded(wrapper);
    }

  }

  public final void destroy() {
    this.adHelper.reset();

    for(NativeAdWrapper ad : this.ads) {
      ad.getNativeAd().destroy();
    }

    this.ads.clear();
  }

  // Drops the ad once it is no longer shown, always keeping at least one cached ad
  public final void releaseAd(NativeAdWrapper ad) {
    if(ad != null) {
      ad.setCount(ad.getCount() - 1);
      // Example: with two cached ads and this one's count dropping from 1 to 0, the ad is
      // destroyed and removed. With only one cached ad it stays, even at count 0.
      if(this.ads.size() > 1 && ad.getCount() == 0 && ad.getIndex() < this.counter) {
        ad.getNativeAd().destroy();
        this.ads.remove(ad);
      }
    }

  }

  public final NativeAdWrapper nextAd(boolean requestNew) {
    if(this.keyStorage.isNativeEnabled()) {
      // A load is requested only when requestNew is set and AdHelper's native state is non-zero.
      // The returned ad is whatever is already cached, so a fresh ad arrives later through
      // Listener.onAdLoaded.
      if(this.adHelper.getNativeState() != 0 && requestNew) {
        this.adHelper.initNative(this.context, this);
      }
    } else {
      NativeAdManager.Listener currentListener = this.listener;
      if(currentListener != null) {
        currentListener.onNoAds();
      }
    }

    return this.currentAd();
  }

  public final void setListener(NativeAdManager.Listener listener) {
    this.listener = listener;
  }

  public interface Listener {
    void onAdLoaded(NativeAdWrapper wrapper);

    void onNoAds();
  }
}
