// Stand-in for the Google Mobile Ads SDK (AdMob, not served): video settings of native ads.
package com.google.android.gms.ads;

public final class VideoOptions {
    private VideoOptions() {
    }

    public static final class Builder {
        /**
         * The value is dropped in this stub; the SDK keeps it for the ad's video.
         */
        public Builder setStartMuted(boolean value) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
