/*
 * Loads Google Mobile Ads interstitial and native ads, trying up to three ad unit ids for each in
 * turn, and reports the outcome through ScreenCallbacks or NativeAdListener. An interstitial is
 * shown as soon as it loads, but only when resumed is true and the app is in the foreground.
 * Otherwise the show is deferred with pendingShow until resumeAndShow or onForegroundChanged is
 * called. interstitialState and nativeState track each flow, and reset clears both along with the
 * cached native loaders. The companion bind fills one of three native layouts and places it in a
 * container.
 */
package com.ixveren.callscreenzvon.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.ixveren.callscreenzvon.R

/**
 * resumed controls showing: while it is false, a loaded or failed interstitial only reports
 * onPause, and once the ad is shown it is set back to false.
 */
class AdHelper @JvmOverloads constructor(var resumed: Boolean = false) {
    private var interstitialAd: InterstitialAd? = null
    /**
     * One request object is built once and reused for every interstitial and native load.
     */
    private var adRequest = AdRequest.Builder().build()

    // Ad states: 0 = loading, 1 = loaded, 2 = idle or failed
    var interstitialState: Int = 2
        private set
    /**
     * Uses the same codes as interstitialState; it goes to 1 for each native ad delivered and to 2
     * only after the last fallback id fails.
     */
    var nativeState: Int = 2
        private set
    /**
     * Set when an interstitial result arrives while resumed but in the background, so that
     * onForegroundChanged can complete it later.
     */
    private var pendingShow = false
    /**
     * Holds one cached AdLoader per native ad id slot, filled lazily by loadNative; the three
     * slots match the three ids in initNative.
     */
    private val nativeAds: ArrayList<AdLoader?> = arrayListOf(null, null, null)
    var nativeCallback: NativeAdListener? = null
        private set
    private var foreground = true
    /**
     * Kept across calls; initInterstitial replaces it only when it is given a non-null callback.
     */
    var callback: ScreenCallbacks? = null

    /**
     * Dropping the cached loaders forces loadNative to build fresh ones; callbacks, resumed,
     * foreground and pendingShow are left untouched.
     */
    fun reset() {
        interstitialAd = null
        interstitialState = 2
        nativeState = 2
        val nativeAdsCount = nativeAds.size
        for (index in 0 until nativeAdsCount) {
            nativeAds[index] = null
        }
    }

    fun initInterstitial(
        activity: Activity,
        callback: ScreenCallbacks? = null,
    ) {
        Log.d(TAG, "initInterAd")
        val ids =
            arrayOf(
                R.string.ad_inter_all, R.string.ad_inter_all2, R.string.ad_inter_all3,
            )
        if (null != callback) {
            this.callback = callback
        }
        // Starts at the last id and falls back toward index 0, so with three ids the order is
        // ad_inter_all3, then ad_inter_all2, then ad_inter_all.
        loadInterstitial(activity, ids.size - 1, ids)
    }

    private fun loadInterstitial(
        activity: Activity,
        index: Int,
        ids: Array<Int>,
    ) {
        Log.d(TAG, "initInterAd $index")
        val adId = activity.getString(ids[index])
        // Marks the state as loading before the asynchronous request; the load callback later
        // moves it to 1 or, after the final failure, to 2.
        interstitialState = 0
        InterstitialAd.load(activity, adId, adRequest, object : InterstitialAdLoadCallback() {
            public override fun onAdLoaded(interstitialAdLoaded: InterstitialAd) {
                super.onAdLoaded(interstitialAdLoaded)
                Log.d("adhelper", "onInterLoaded")
                interstitialAd = interstitialAdLoaded
                val fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        interstitialAd = null
                        interstitialState = 2
                        callback?.onStart()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        interstitialAd = null
                        interstitialState = 2
                        callback?.onStart()
                    }

                    // The ad reference is cleared here, so isInterstitialLoaded turns false while
                    // the state stays 1 until a dismissal or a show failure resets it to 2.
                    override fun onAdShowedFullScreenContent() {
                        interstitialAd = null
                        resumed = false
                        callback?.onStop()
                    }
                }
                interstitialAd!!.fullScreenContentCallback = fullScreenContentCallback
                interstitialState = 1
                // Loading and showing are chained, so a freshly loaded ad is shown at once if the
                // screen state allows it.
                showInterstitial(activity)
            }

            public override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                Log.d("adhelper", "onInterFailed")
                // Each failure tries the next lower index, and only a failure at index 0 ends the
                // chain: for example, index 2 fails, then 1, then 0, and only then is the state
                // set to 2.
                if (index > 0) {
                    loadInterstitial(activity, index - 1, ids)
                } else {
                    interstitialAd = null
                    interstitialState = 2
                    notifyAdReady()
                }
            }
        })
    }

    /**
     * True from the moment the ad loads until it starts showing, because
     * onAdShowedFullScreenContent clears the reference.
     */
    val isInterstitialLoaded: Boolean
        get() = null != interstitialAd

    /**
     * Has three outcomes: when resumed and in the foreground it shows now, when resumed in the
     * background it defers via pendingShow, and when not resumed it reports onPause without
     * showing.
     */
    private fun showInterstitial(activity: Activity) {
        if (resumed) {
            if (foreground) {
                pendingShow = false
                interstitialAd?.show(activity)
            } else {
                pendingShow = true
            }
        } else {
            callback?.onPause()
        }
    }

    /**
     * Returns true whenever an interstitial is in state 1, even if the show is then deferred
     * because the app is in the background; otherwise it only records resumed so that a later load
     * can show.
     */
    fun resumeAndShow(activity: Activity): Boolean {
        resumed = true
        if (interstitialState == 1) {
            showInterstitial(activity)
            return true
        }
        return false
    }

    fun initNative(
        context: Context,
        nativeCallback: NativeAdListener?,
    ) {
        this.nativeCallback = nativeCallback
        val ids =
            arrayOf(
                R.string.ad_native_all, R.string.ad_native_all2, R.string.ad_native_all3,
            )
        loadNative(
            context,
            ids.size - 1,
            ids,
        )
    }

    private fun loadNative(
        context: Context,
        index: Int,
        ids: Array<Int>,
    ) {
        Log.d(TAG, "initLoader " + index)
        val adId = context.getString(ids[index])
        // Uses the same fallback order as interstitials, from the last id down to index 0.
        nativeState = 0
        // A loader built for a slot is reused by later calls with the same index, together with
        // the context captured when it was built; reset empties the slots.
        if (null == nativeAds[index]) {
            val builder = AdLoader.Builder(context, adId)
            builder.forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
                public override fun onNativeAdLoaded(nativeAd: NativeAd) {
                    Log.d("adhelper", "onNativeLoaded")
                    // Runs for each native ad delivered; the ad is not stored here, only handed to
                    // nativeCallback.
                    nativeState = 1
                    nativeCallback?.onNativeLoaded(nativeAd)
                }
            })
            builder.withAdListener(object : AdListener() {
                public override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d("adhelper", "onNativeFailed")
                    if (index > 0) {
                        loadNative(context, index - 1, ids)
                    } else {
                        nativeState = 2
                        nativeCallback?.onNoAds()
                    }
                }
            })
            val adOptions = NativeAdOptions.Builder()

            // Methods in the NativeAdOptions.Builder class can be
            // used here to specify individual options settings.
            val videoOptionsBuilder = VideoOptions.Builder()
            videoOptionsBuilder.setStartMuted(true)
            val videoOptions = videoOptionsBuilder.build()

            adOptions.setVideoOptions(videoOptions)
            adOptions.setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
            adOptions.setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
            builder.withNativeAdOptions(adOptions.build())

            nativeAds[index] = builder.build()
        }
        nativeAds[index]!!.loadAd(adRequest)
    }

    /**
     * Runs only after every interstitial id has failed. When resumed in the foreground it sends
     * onStart and then onResume. When resumed in the background it sets pendingShow and still
     * sends onResume. When not resumed it sends onPause.
     */
    private fun notifyAdReady() {
        if (resumed) {
            if (foreground) {
                pendingShow = false
                callback?.onStart()
            } else {
                pendingShow = true
            }
            callback?.onResume()
        } else {
            callback?.onPause()
        }
    }

    fun onForegroundChanged(
        foreground: Boolean,
        activity: Activity,
    ) {
        this.foreground = foreground
        // A deferred result is completed only on a return to the foreground while resumed: state 1
        // retries the show, state 2 replays the failure notification, and state 0 waits for the
        // load callback.
        if (foreground && resumed && pendingShow) {
            if (interstitialState == 1) {
                showInterstitial(activity)
            } else if (interstitialState == 2) {
                notifyAdReady()
            }
        }
    }

    companion object {
        private const val TAG = "a"

        // Layout codes: 1 = main, 2 = list, 3 = small
        fun bind(
            layoutInflater: LayoutInflater,
            nativeAd: NativeAd,
            parent: ViewGroup,
            layout: Int = 1,
        ) {
            // Layout code 2 selects the list layout, 3 the small one, and any other value,
            // including the default 1, the main layout.
            val adView =
                layoutInflater.inflate(
                    when (layout) {
                        2 -> R.layout.layout_ad_list
                        3 -> R.layout.layout_ad_small
                        else -> R.layout.layout_ad_main
                    },
                    null,
                ) as NativeAdView
            // Set the media view.
            adView.mediaView = adView.findViewById(R.id.media)

            // Set other ad assets.
            adView.headlineView = adView.findViewById(R.id.title)
            adView.bodyView = adView.findViewById(R.id.text)
            adView.callToActionView = adView.findViewById(R.id.cta)
            adView.iconView = adView.findViewById(R.id.icon)
            (adView.headlineView as TextView?)!!.text = nativeAd.headline
            // A missing body or call to action is made INVISIBLE so it keeps its space, while
            // missing media or a missing icon is set to GONE.
            if (null == nativeAd.body) {
                adView.bodyView!!.visibility = View.INVISIBLE
            } else {
                adView.bodyView!!.visibility = View.VISIBLE
                (adView.bodyView as TextView?)!!.text = nativeAd.body
            }
            // The small layout never shows media, even when the ad has some.
            if (nativeAd.mediaContent != null && layout != 3) {
                adView.mediaView!!.visibility = View.VISIBLE
                adView.mediaView!!.setMediaContent(nativeAd.mediaContent)
            } else {
                adView.mediaView!!.visibility = View.GONE
            }
            if (null == nativeAd.callToAction) {
                adView.callToActionView!!.visibility = View.INVISIBLE
            } else {
                adView.callToActionView!!.visibility = View.VISIBLE
                (adView.callToActionView as TextView?)!!.text = nativeAd.callToAction
            }
            // A present icon is set and shown only for the small layout; other layouts leave the
            // icon view as it was inflated.
            if (null == nativeAd.icon) {
                adView.iconView!!.visibility = View.GONE
            } else if (layout == 3) {
                (adView.iconView as ImageView?)!!.setImageDrawable(nativeAd.icon!!.drawable)
                adView.iconView!!.visibility = View.VISIBLE
            }

            // This method tells the Google Mobile Ads SDK that you have finished populating your
            // native ad view with this native ad.
            adView.setNativeAd(nativeAd)
            // Any previous ad in the container is removed, so the container holds only this ad
            // view.
            parent.removeAllViews()
            parent.addView(adView)
        }
    }
}
