package com.ixveren.callscreenzvon.screens.no_inter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.nativead.NativeAd
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.ads.AdHelper
import com.ixveren.callscreenzvon.ads.NativeAdListener

/** Shows a native ad in the given AdHelper layout after an interstitial; closes when none comes. */
class NoInterActivity : AppCompatActivity(R.layout.activity_no_inter) {

    companion object {
        fun newIntent(context: Context, layout: Int) =
            Intent(context, NoInterActivity::class.java).putExtra("layout", layout)
    }

    private val adHelper = AdHelper(false)
    private var nativeAd: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adHelper.initNative(this, object : NativeAdListener {
            override fun onNativeLoaded(nativeAd: NativeAd) {
                this@NoInterActivity.nativeAd = nativeAd
                AdHelper.bind(layoutInflater, nativeAd, findViewById<RelativeLayout>(R.id.rlAd), intent.getIntExtra("layout", 1))
            }

            override fun onNoAds() {
                finish()
            }
        })
    }

    fun close(view: View) {
        finish()
    }

    override fun onDestroy() {
        adHelper.reset()
        nativeAd?.destroy()
        super.onDestroy()
    }
}
