/*
 * Pairs a NativeAd with a mutable usage count and the load index assigned by NativeAdManager,
 * which lowers the count in releaseAd and compares the index against its counter.
 */
package com.ixveren.callscreenzvon.ads;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Objects;

public final class NativeAdWrapper {
  private int count;
  private int index;
  private NativeAd nativeAd;

  public NativeAdWrapper(int count, NativeAd nativeAd, int index) {
    this.count = count;
    this.nativeAd = nativeAd;
    this.index = index;
  }

  public final int getCount() {
    return this.count;
  }

  public final int getIndex() {
    return this.index;
  }

  public final NativeAd getNativeAd() {
    return this.nativeAd;
  }

  public final void setCount(int count) {
    this.count = count;
  }

  @Override
  public boolean equals(Object other) {
    if(this != other) {
      if(other instanceof NativeAdWrapper) {
        NativeAdWrapper wrapper = (NativeAdWrapper)other;
        // Equality covers all three fields, and ArrayList.remove in NativeAdManager.releaseAd uses
        // it to find the entry.
        if(this.count == wrapper.count && Objects.equals(this.nativeAd, wrapper.nativeAd) && this.index == wrapper.index) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Example: count 2, no ad and index 5 give (62 + 0) * 31 + 5 = 1927. Because count is mutable,
    // the hash shifts whenever setCount changes it.
    int result = this.count * 31;
    NativeAd ad = this.nativeAd;
    return (result + (ad != null ? ad.hashCode() : 0)) * 31 + this.index;
  }

  @Override
  public String toString() {
    return "NativeAdWrapper(countView=" + this.count + ", nativeAd=" + this.nativeAd + ", index=" + this.index + ')';
  }
}
