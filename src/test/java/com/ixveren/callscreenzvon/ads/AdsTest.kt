/*
 * Tests the ad layer against the AdRequest and NativeAd classes on the test classpath. There,
 * setFill decides whether requests succeed and REQUESTED records the unit ids asked for, in order.
 * It checks three things: AdHelper's fallback order over unit ids, the way NativeAdManager hands
 * out, releases and destroys ads, and where a feed page places its ad. It also checks the reopen
 * flow through the interstitial to NoInterActivity.
 */
package com.ixveren.callscreenzvon.ads

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixveren.callscreenzvon.AppDriver
import com.ixveren.callscreenzvon.AppTest
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.screens.main.MainActivity
import com.ixveren.callscreenzvon.screens.no_inter.NoInterActivity
import com.ixveren.callscreenzvon.screens.reopen.ReopenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AdsTest : AppTest() {

    /**
     * Resolves string resources to unit id strings, in the order given, for comparison with
     * REQUESTED.
     */
    private fun ids(vararg names: Int) = names.map { app.getString(it) }

    @Test
    fun adHelperTriesTheUnitIdsFromTheLastToTheFirstAndReportsNoAdsOnlyAfterAll() {
        var noAds = 0
        var loaded: NativeAd? = null
        val listener = object : NativeAdListener {
            override fun onNativeLoaded(nativeAd: NativeAd) {
                loaded = nativeAd
            }

            override fun onNoAds() {
                noAds++
            }
        }
        AdHelper(false).initNative(app, listener)
        // With no fill, the helper goes through all three native ids, all3 first, and calls
        // onNoAds only once, after the last one fails.
        AppDriver.idleUntil { noAds > 0 }
        assertEquals(1, noAds)
        assertEquals(ids(R.string.ad_native_all3, R.string.ad_native_all2, R.string.ad_native_all), AdRequest.REQUESTED)

        var interSettled = 0
        // The activity is only constructed, not taken through its lifecycle.
        val activity = Robolectric.buildActivity(ReopenActivity::class.java).get()
        AdRequest.REQUESTED.clear()
        // onPause is counted as the sign that the interstitial attempt has settled after every
        // unit failed.
        AdHelper(false).initInterstitial(activity, object : ScreenCallbacks {
            override fun onPause() {
                interSettled++
            }

            override fun onResume() {}
            override fun onStart() {}
            override fun onStop() {}
        })
        AppDriver.idleUntil { interSettled > 0 }
        assertEquals(ids(R.string.ad_inter_all3, R.string.ad_inter_all2, R.string.ad_inter_all), AdRequest.REQUESTED)

        AdRequest.setFill(true)
        AdRequest.REQUESTED.clear()
        // With fill on, the first id succeeds, so no fallback id is requested.
        AdHelper(false).initNative(app, listener)
        AppDriver.idleUntil { loaded != null }
        assertEquals(ids(R.string.ad_native_all3), AdRequest.REQUESTED)
    }

    @Test
    fun nativeAdManagerHandsOutTheNewestAdAndKeepsOneWhenReleasing() {
        AdRequest.setFill(true)
        val loaded = mutableListOf<NativeAdWrapper>()
        val manager = NativeAdManager(KeyStorage(app), app, object : NativeAdManager.Listener {
            override fun onAdLoaded(wrapper: NativeAdWrapper) {
                loaded += wrapper
            }

            override fun onNoAds() {}
        })
        // Nothing has loaded yet, so the manager has no ad to hand out.
        assertNull(manager.nextAd(true))
        AppDriver.idleUntil { loaded.size == 1 }
        val first = manager.nextAd(true)
        assertSame(loaded[0], first)
        // Handing out the first ad is followed by a second load.
        AppDriver.idleUntil { loaded.size == 2 }
        val second = manager.nextAd(false)
        assertSame(loaded[1], second)
        // The count is set to 1 on both ads before release. The first is destroyed, while the
        // second, the last one left, is kept and handed out again.
        first.count = 1
        manager.releaseAd(first)
        assertTrue(first.nativeAd.isDestroyed)
        second.count = 1
        manager.releaseAd(second)
        assertFalse(second.nativeAd.isDestroyed)
        assertSame(second, manager.nextAd(false))
        // destroy() also frees the ad that release kept.
        manager.destroy()
        assertTrue(second.nativeAd.isDestroyed)
    }

    @Test
    fun aFullFeedPageGetsItsAdThirdAndTheRowShowsIt() {
        AdRequest.setFill(true)
        val main = AppDriver.follow(AppDriver.launch()) as MainActivity
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.item_4k
        lateinit var rv: RecyclerView
        AppDriver.idleUntil {
            rv = main.supportFragmentManager.findFragmentById(R.id.container)!!.view!!.findViewById(R.id.rv)
            ((rv.adapter as PagedListAdapter<*, *>).currentList?.size ?: 0) > 2
        }
        // A full page of four carries its ad third, at index 2 (see WallpaperDataSourceTest).
        val ad = (rv.adapter as PagedListAdapter<*, *>).currentList!![2] as NativeAd
        rv.scrollToPosition(2)
        AppDriver.idleUntil { rv.findViewHolderForAdapterPosition(2) != null }
        val row = rv.findViewHolderForAdapterPosition(2)!!.itemView
        // The ad row binds the ad's headline and call to action.
        assertEquals(ad.headline, row.findViewById<TextView>(R.id.adHeadline).text)
        assertEquals(ad.callToAction, row.findViewById<TextView>(R.id.adCallToAction).text)
    }

    @Test
    fun reopenShowsItsContentOnceBothAdStepsAreDoneAndNoInterFollowsTheInterstitial() {
        AdRequest.setFill(true)
        // Sets inter_active in the key_storage preferences before the screen starts, so the reopen
        // screen takes the interstitial path.
        app.getSharedPreferences("key_storage", Context.MODE_PRIVATE).edit().putBoolean("inter_active", true).apply()
        val reopen = AppDriver.start(android.content.Intent(app, ReopenActivity::class.java)) as ReopenActivity
        // The content only appears after both the native ad and the interstitial step are done.
        AppDriver.idleUntil { reopen.findViewById<View>(R.id.slContent).visibility == View.VISIBLE }
        val ad = reopen.findViewById<RelativeLayout>(R.id.rlAd)
        // Filled ads have titles that start with "Ad ".
        assertTrue(ad.findViewById<TextView>(R.id.title).text.startsWith("Ad "))
        reopen.close(ad)
        AppDriver.idleUntil { shadowOf(reopen).peekNextStartedActivity() != null }
        val next = shadowOf(reopen).nextStartedActivity
        // Closing after an interstitial starts NoInterActivity instead of finishing the reopen
        // screen right away.
        assertFalse(reopen.isFinishing)
        val noInter = AppDriver.start(next) as NoInterActivity
        AppDriver.idleUntil { noInter.findViewById<RelativeLayout>(R.id.rlAd).childCount > 0 }
        assertTrue(noInter.findViewById<TextView>(R.id.title).text.startsWith("Ad "))
    }
}
