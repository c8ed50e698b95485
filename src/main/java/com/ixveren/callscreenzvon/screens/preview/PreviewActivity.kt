package com.ixveren.callscreenzvon.screens.preview

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.ads.NativeAdManager
import com.ixveren.callscreenzvon.data.models.Wallpaper
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.repository.WallpaperRepository
import com.ixveren.callscreenzvon.screens.permission.PermissionActivity
import com.ixveren.callscreenzvon.service.MainNotificationListenerService
import com.ixveren.callscreenzvon.ui.ReopenAwareActivity
import com.ixveren.callscreenzvon.utils.AppUtils
import com.ixveren.callscreenzvon.wallpapers.LiveWallpaperService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.kodein.di.DIAware
import org.kodein.di.android.closestDI
import org.kodein.di.generic.instance

/**
 * Pages through the list the tapped wallpaper came from (its link), starting at the tapped one.
 */
class PreviewActivity : ReopenAwareActivity(R.layout.activity_preview), DIAware {

    override val di by closestDI()
    private val keyStorage by instance<KeyStorage>()
    private val repository by instance<WallpaperRepository>()

    lateinit var adManager: NativeAdManager
        private set
    private var loading: Disposable? = null

    companion object IntentFactory {

        fun createIntent(activity: Activity, category: Int, link: String, image: String) =
            Intent(activity, PreviewActivity::class.java).apply {
                putExtra("category", category)
                putExtra("link", link)
                putExtra("image", image)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adManager = NativeAdManager(keyStorage, this, null)
        adManager.nextAd(true)
        val category = intent.getIntExtra("category", 6)
        val image = intent.getStringExtra("image")
        val sharedViewModel = ViewModelProviders.of(this).get(SharedViewModel::class.java)
        val pager = findViewById<ViewPager2>(R.id.pager)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                sharedViewModel.position.value = position
            }
        })
        loading = repository.getWallpapers(category, intent.getStringExtra("link") ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ wallpapers ->
                pager.adapter = object : FragmentStateAdapter(this) {
                    override fun getItemCount() = wallpapers.size
                    override fun createFragment(position: Int): Fragment =
                        PreviewFragment.create(wallpapers[position], position, category)
                }
                pager.setCurrentItem(wallpapers.indexOfFirst { it.image == image }.coerceAtLeast(0), false)
            }, {
                findViewById<View>(R.id.tvError).visibility = View.VISIBLE
            })
    }

    override fun onDestroy() {
        loading?.dispose()
        adManager.destroy()
        super.onDestroy()
    }

    /** Sets the shown wallpaper: 6 is already the system wallpaper, 5 and 7 go to the live wallpaper, 1 to the call screen. */
    fun onWallpaperChosen(category: Int, wallpaper: Wallpaper) {
        keyStorage.increaseCountSetImages()
        when (category) {
            1 -> {
                keyStorage.callScreen = wallpaper
                if (MainNotificationListenerService.canShowCallScreen(this, keyStorage)) {
                    AppUtils.startNotificationService(this, keyStorage)
                } else {
                    startActivity(Intent(this, PermissionActivity::class.java))
                }
            }
            5, 7 -> {
                keyStorage.liveWallpaper = wallpaper
                startActivity(
                    Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(this, LiveWallpaperService::class.java)
                    )
                )
            }
            else -> Toast.makeText(this, R.string.wallpaper_set, Toast.LENGTH_SHORT).show()
        }
    }
}
