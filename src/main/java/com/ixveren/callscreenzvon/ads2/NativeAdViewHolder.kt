/*
 * Binds one Google native ad into a RecyclerView row. The constructor looks up the row's asset
 * views once and registers them with the NativeAdView. bind then fills those views from a
 * NativeAd, hides the parts the ad lacks, and hands the ad to the NativeAdView. KeyStorage is read
 * only at construction, to decide whether the whole row starts hidden.
 */
package com.ixveren.callscreenzvon.ads2

import android.annotation.SuppressLint
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.ViewUtils
import com.ixveren.callscreenzvon.data.repository.KeyStorage

class NativeAdViewHolder(itemView: View, private val keyStorage: KeyStorage) :
    RecyclerView.ViewHolder(itemView) {

    private val adView = itemView.findViewById<NativeAdView>(R.id.adView)
    private val iconView = itemView.findViewById<ImageView>(R.id.adIcon)
    private val headlineView = itemView.findViewById<TextView>(R.id.adHeadline)
    private val bodyView = itemView.findViewById<TextView>(R.id.adBody)
    private val callToActionView = itemView.findViewById<Button>(R.id.adCallToAction)
    private val mediaView = itemView.findViewById<MediaView>(R.id.adMedia)

    init {
        adView.mediaView = mediaView
        adView.headlineView = headlineView
        adView.bodyView = bodyView
        adView.callToActionView = callToActionView
        adView.iconView = iconView

        // This check runs once per holder and bind never makes the row visible again, so a
        // recycled holder keeps the visibility set here.
        if (keyStorage.isNativeActive()) {
            ViewUtils.setVisible(itemView, false)
        }
    }

    @SuppressLint("SetTextI18n")
    fun bind(nativeAd: NativeAd) {

        (adView.headlineView as TextView).text = nativeAd.headline
        // A missing body or call-to-action is set INVISIBLE, which keeps its space in the layout,
        // while missing media is set GONE, which collapses it.
        if (nativeAd.body == null) {
            adView.bodyView.visibility = View.INVISIBLE
        } else {
            adView.bodyView.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }
        if (nativeAd.mediaContent == null) {
            adView.mediaView.visibility = View.GONE
        } else {
            adView.mediaView.visibility = View.VISIBLE
            adView.mediaView.mediaContent = nativeAd.mediaContent
        }
        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as TextView).text = nativeAd.callToAction
        }

        // The icon is hidden for every ad, even one that supplies an icon.
        adView.iconView.visibility = View.GONE
        // This is called last so the registered views already hold the ad's content when the ad is
        // attached.
        adView.setNativeAd(nativeAd)
    }
}
