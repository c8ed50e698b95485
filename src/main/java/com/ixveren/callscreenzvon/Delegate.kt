package com.ixveren.callscreenzvon

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.ixveren.callscreenzvon.ads.AdHelper
import com.ixveren.callscreenzvon.ads.NativeAdManager
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.feed.WallpaperViewModelFactory
import com.ixveren.callscreenzvon.repository.WallpaperRepository
import org.kodein.di.DI
import org.kodein.di.DIAware
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

class Delegate : Application(), DIAware {

    override val di = DI.lazy {
        bind<KeyStorage>() with singleton { KeyStorage(this@Delegate) }
        bind<WallpaperRepository>() with singleton { WallpaperRepository() }
        bind<WallpaperViewModelFactory>() with singleton { WallpaperViewModelFactory(instance(), instance()) }
    }

    /** The app-wide interstitial helper. */
    val adHelper = AdHelper()

    private var currentActivity: Activity? = null
    var nativeAdManager: NativeAdManager? = null
    private var startedActivities = 0

    fun setCurrentActivity(activity: Activity?) {
        currentActivity = activity
    }

    override fun onCreate() {
        super.onCreate()
        // The app goes to the background when its last visible activity stops.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
                setCurrentActivity(activity)
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities--
                if (startedActivities == 0) setInBackground(true)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private var inBackground = false

        fun isInBackground() = inBackground

        fun setInBackground(value: Boolean) {
            inBackground = value
        }
    }
}
