// Stand-in for the Google Mobile Ads SDK (AdMob, not served): only the members the app calls.
// Every load is answered on the main looper with no fill; a test's own call to setFill(true)
// makes the loads after it fill with a plain ad.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdRequest {
    private static volatile boolean fill;

    /** For tests: the ad unit ids of the loads answered so far, in order. */
    public static final List<String> REQUESTED = new CopyOnWriteArrayList<>();

    private AdRequest() {
    }

    /** For tests: whether the following loads fill. */
    public static void setFill(boolean value) {
        fill = value;
    }

    /** Answers a load of this ad unit later on the main looper: filled or no fill, as set. */
    public static void answer(String adUnitId, Runnable filled, Runnable noFill) {
        REQUESTED.add(adUnitId);
        boolean fills = fill;
        new Handler(Looper.getMainLooper()).post(fills ? filled : noFill);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.");
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
