// Stand-in for the Google Mobile Ads SDK (AdMob, not served): only the members the app calls.
// Every load is answered on the main looper with no fill; a test's own call to setFill(true)
// makes the loads after it fill with a plain ad.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdRequest {
    private static volatile boolean fill;

    private AdRequest() {
    }

    /** For tests: whether the following loads fill. */
    public static void setFill(boolean value) {
        fill = value;
    }

    /** Answers a load later on the main looper: filled or no fill, as set. */
    public static void answer(Runnable filled, Runnable noFill) {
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
