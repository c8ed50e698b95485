/*
 * Screen lifecycle hooks for pause, resume, start and stop; DefaultImpls holds empty versions that
 * implementers can forward to as no-op defaults.
 */
package com.ixveren.callscreenzvon.ads;

public interface ScreenCallbacks {
  void onPause();

  void onResume();

  void onStart();

  void onStop();

  public static final class DefaultImpls {
    public static void onPause(ScreenCallbacks callbacks) {
    }

    public static void onResume(ScreenCallbacks callbacks) {
    }

    public static void onStart(ScreenCallbacks callbacks) {
    }

    public static void onStop(ScreenCallbacks callbacks) {
    }
  }
}
