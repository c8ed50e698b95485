/*
 * Previews one wallpaper as a page, identified by its position, and lets the user apply it. The
 * wallpaper, position and category come from the arguments bundle built by create. When the shared
 * view model reports this page's position, downloadFile fetches the wallpaper's files one by one
 * into the app's files directory. onFileReady then shows the video, image or parallax preview and
 * loads a native ad. The resumed flag and parallaxInflated gate playback, so whichever comes last,
 * resuming or finishing the download, starts the preview.
 */
package com.ixveren.callscreenzvon.screens.preview

import android.annotation.SuppressLint
import android.app.WallpaperManager
import android.graphics.drawable.BitmapDrawable
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.downloader.Error
import com.downloader.OnCancelListener
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.downloader.Progress

import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.ViewUtils
import com.ixveren.callscreenzvon.ads.AdHelper
import com.ixveren.callscreenzvon.ads.NativeAdManager
import com.ixveren.callscreenzvon.ads.NativeAdWrapper
import com.ixveren.callscreenzvon.data.models.Wallpaper
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.utils.AppUtils
import com.ixveren.callscreenzvon.views.TextureVideoView
import com.ixveren.callscreenzvon.wallpapers.d3.GLWallpaperPreview

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.kodein.di.DI
import org.kodein.di.DIAware
import org.kodein.di.android.x.closestDI
import org.kodein.di.generic.instance

import java.io.File

/**
 * Must be hosted by PreviewActivity: the ad manager and the save callback are both reached by
 * casting requireActivity().
 */
class PreviewFragment : Fragment(R.layout.fragment_preview), DIAware {
    override val di: DI by closestDI()
    private val keyStorage: KeyStorage by instance()
    private lateinit var sharedViewModel: SharedViewModel

    /**
     * Its files list and file field are filled by the download chain and then read by the preview
     * methods.
     */
    lateinit var wallpaper : Wallpaper
    lateinit var adManager : NativeAdManager
    /**
     * The native ad taken from adManager, kept so the same ad is rebound on later loads and
     * released in onDestroy.
     */
    private var adHolder : NativeAdWrapper? = null
    /**
     * Pending wallpaper-setting job, disposed in onDestroy so its callback cannot reach a
     * destroyed fragment.
     */
    private var settingWallpaper : Disposable? = null

    /**
     * Overall download percent across all files, 0 to 100, shown by showLoading.
     */
    private var progress : Int = 0
    private var downloadStarted = false
    private var resumed = false
    private var parallaxInflated = false
    /**
     * This page's index, compared with the position the shared view model emits.
     */
    private var position : Int = 0
    // 1 = call screen video, 5 = video, 6 = image, 7 = parallax layers
    private var category : Int = 5

    companion object PreviewFactory {
        val TAG: String = PreviewFragment::class.java.simpleName

        /**
         * Values are passed through the arguments bundle so the system can recreate the fragment;
         * onCreate reads them back under the same keys.
         */
        fun create(wallpaper: Wallpaper, position: Int, category: Int): Fragment {
            val fragment = PreviewFragment()

            val args = Bundle()
            args.putSerializable("wallpaper", wallpaper)
            args.putInt("position", position)
            args.putInt("category", category)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wallpaper = requireArguments().getSerializable("wallpaper") as Wallpaper
        position = requireArguments().getInt("position")
        category = requireArguments().getInt("category")
        Log.d(TAG, "onCreate $position")
        // Scoped to the activity, so every preview page observes the same position value.
        sharedViewModel = ViewModelProviders.of(requireActivity()).get(SharedViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated $position")
        adManager = (requireActivity() as PreviewActivity).adManager
        // Reset with each new view so that page selection starts a download again; a file already
        // on disk is reused without fetching.
        downloadStarted = false
        setupViews()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeDownloads()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume $position")

        resumed = true
        // Plays only if a downloaded video is already present; otherwise onFileReady starts it
        // later.
        playVideo()

        if (category == 7) {
            // The GL view only exists after showParallaxPreview inflates it, hence the
            // parallaxInflated check.
            if (wallpaper.files.isNotEmpty() && parallaxInflated) {
                if (requireView().findViewById<GLWallpaperPreview>(R.id.glwp) != null) {
                    requireView().findViewById<GLWallpaperPreview>(R.id.glwp).resumePreview()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause $position")

        resumed = false
        if (requireView().findViewById<TextureVideoView>(R.id.playerView) != null) {
            requireView().findViewById<TextureVideoView>(R.id.playerView).pause()
        }

        if (category == 7) {
            if (wallpaper.files.isNotEmpty()) {
                if (requireView().findViewById<GLWallpaperPreview>(R.id.glwp) != null) {
                    requireView().findViewById<GLWallpaperPreview>(R.id.glwp).pausePreview()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Safe calls are used because the view may already be gone at this point.
        view?.findViewById<TextureVideoView>(R.id.playerView)?.stop()

        // Cancels every download tagged with wallpaper.image, the tag set in downloadFile.
        PRDownloader.cancel(wallpaper.image)
        settingWallpaper?.dispose()

        adManager.releaseAd(adHolder)
    }

    private fun setupViews() {
        AppUtils.loadRemoteImage(requireView().findViewById<ImageView>(R.id.ivPreview), wallpaper.image)

        if (category != 1) {
            requireView().findViewById<ConstraintLayout>(R.id.clCall).setVisibility(View.INVISIBLE)
        }
        else {
            requireView().findViewById<ConstraintLayout>(R.id.clCall).setVisibility(View.VISIBLE)
        }

        // The save button is hidden at once so it cannot be pressed twice while the wallpaper is
        // being applied.
        requireView().findViewById<ImageView>(R.id.ivSave).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.ivSave).setVisibility(View.GONE)

            if (category == 6) {
                // For images the bitmap already shown in ivPreview is set as the system wallpaper
                // on an io thread; the activity is told only on success, and on failure the button
                // comes back.
                settingWallpaper = Single.fromCallable {
                    val imageView = requireView().findViewById<ImageView>(R.id.ivPreview)
                    val bitmap = (imageView.drawable as BitmapDrawable).bitmap
                    val wallpaperManager = WallpaperManager.getInstance(requireContext())
                    wallpaperManager.setBitmap(bitmap)

                    return@fromCallable true
                }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    (requireActivity() as PreviewActivity).onWallpaperChosen(category, wallpaper)
                }, {
                    requireView().findViewById<ImageView>(R.id.ivSave).setVisibility(View.VISIBLE)
                })
            }
            else {
                (requireActivity() as PreviewActivity).onWallpaperChosen(category, wallpaper)
            }
        }
        // Retry path: downloads the parallax layers for category 7 and the single video file for
        // every other category.
        requireView().findViewById<TextView>(R.id.btn_download).setOnClickListener {
            if (category == 7) {
                downloadFile(wallpaper.layers, 0)
            }
            else {
                downloadFile(arrayOf(wallpaper.video), 0)
            }
        }
    }

    private fun observeDownloads() {
        // Only the page whose position matches starts downloading, and downloadStarted makes sure
        // it does so once per view.
        sharedViewModel.position.observe(viewLifecycleOwner, Observer { position ->
            if (position == this.position) {
                if (!downloadStarted) {
                    Log.d(TAG, "addDownload")
                    downloadStarted = true
                    if (category == 7) {
                        downloadFile(wallpaper.layers, 0)
                    }
                    else {
                        downloadFile(arrayOf(wallpaper.video), 0)
                    }
                }
            }
        })
    }

    private fun downloadFile(data : Array<String>, index: Int) {
        // Each run collects the wallpaper's files anew
        if (index == 0) wallpaper.files.clear()
        // Each entry in data is a path relative to the app's files directory, and it is both the
        // local name and the server path.
        val baseDir = requireContext().filesDir
        val destFile = File(baseDir.absolutePath, data[index])
        // Rejects names that resolve outside the files directory, for example one containing "..",
        // by comparing canonical paths.
        if (!destFile.canonicalFile.startsWith(baseDir.canonicalFile)) {
            showError()
            return
        }
        // A file from an earlier run is used without downloading it again.
        if (destFile.exists()) {
            val fileName = destFile.absolutePath
            onFileReady(data, index, fileName)
        }
        else {
            val url = AppUtils.serverUrl() + data[index]
            // Each file gets an equal share of the bar. With 4 layers, part is 25, so index 2
            // starts at 50; halfway through that file temp is 62.5, which shows as 62.
            val part = 100f / data.size
            val prev = part * index

            showLoading()

            // Saves under the same relative name, so a later call finds it through
            // destFile.exists.
            val request = PRDownloader.download(url, requireContext().filesDir.absolutePath, data[index])
            request.setTag(wallpaper.image)
            val downloadRequest = request.build()
            downloadRequest.setOnCancelListener(object : OnCancelListener {
                override fun onCancel() {
                    showError()
                }
            }).setOnProgressListener(object : OnProgressListener {
                override fun onProgress(downloadProgress: Progress) {
                    // overall percentage across all files of this wallpaper
                    val temp = prev + (downloadProgress.currentBytes.toDouble() / downloadProgress.totalBytes * part)
                    // Redraws only when the whole percent grows by at least one, so the UI is not
                    // updated for every byte chunk.
                    if (temp.toInt() >= progress + 1) {
                        progress = temp.toInt()
                        showLoading()
                    }
                }
            }).start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    val fileName = destFile.absolutePath
                    onFileReady(data, index, fileName)
                }

                override fun onError(error: Error) {
                    showError()
                }
            })
        }
    }

    /**
     * Chains the next download until the last index. Every earlier file goes into wallpaper.files,
     * so for one-element video arrays files stays empty after the clear at index 0.
     */
    private fun onFileReady(data: Array<String>, index: Int, fileName : String) {
        if (index + 1 < data.size) {
            wallpaper.files.add(fileName)
            downloadFile(data, index + 1)
        }
        else {
            // Views are looked up with safe calls because the download can finish after the view
            // has been destroyed.
            view?.findViewById<LinearLayout>(R.id.llLoading)?.setVisibility(View.INVISIBLE)
            when (category) {
                // call screen video
                1 -> {
                    wallpaper.file = fileName
                    showAnimatedVideoPreview()
                }
                // video
                5 -> {
                    wallpaper.file = fileName
                    showVideoPreview()
                }
                // image
                6 -> {
                    wallpaper.file = fileName
                    showImagePreview()
                }
                // parallax layers
                7 -> {
                    // Only parallax stores its last file in the list; the layers are handed to the
                    // GL view in the order they were downloaded.
                    wallpaper.files.add(fileName)
                    showParallaxPreview()
                }
            }
            // The ad is loaded only after the preview content is ready, not while the download is
            // running.
            loadAd()
        }
    }

    private fun showAnimatedVideoPreview() {
        if (view?.findViewById<ConstraintLayout>(R.id.rlContent) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.rlContent).setVisibility(View.VISIBLE)
            // Swings the background image between -10 and 10 degrees around a pivot at its
            // horizontal centre and 90 percent down its height, 200 ms each way, reversing
            // forever.
            val anim: Animation = RotateAnimation(-10.0f, 10.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.9f)
            anim.duration = 200
            anim.repeatCount = Animation.INFINITE
            anim.repeatMode = Animation.REVERSE
            requireView().findViewById<ImageView>(R.id.video_background).startAnimation(anim)
            requireView().findViewById<TextureVideoView>(R.id.playerView).setScaleType(TextureVideoView.ScaleType.CENTER_CROP)
            playVideo()
        }
    }

    private fun showVideoPreview() {
        if (view?.findViewById<ConstraintLayout>(R.id.rlContent) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.rlContent).setVisibility(View.VISIBLE)
            requireView().findViewById<TextureVideoView>(R.id.playerView).setScaleType(TextureVideoView.ScaleType.CENTER_CROP)
            playVideo()
        }
    }

    private fun playVideo() {
        // Needs both the resumed state and an existing downloaded file, so it works whether it is
        // called from onResume or from the end of a download.
        if (resumed) {
            if (category == 5 || category == 1) {
                if (wallpaper.file.isNotEmpty() && File(wallpaper.file).exists()) {
                    requireView().findViewById<TextureVideoView>(R.id.playerView).setDataSource(File(wallpaper.file).absolutePath)
                    requireView().findViewById<TextureVideoView>(R.id.playerView).play()
                    requireView().findViewById<TextureVideoView>(R.id.playerView).setVisibility(View.VISIBLE)
                }
            }
        }
    }

    private fun showParallaxPreview() {
        if (view?.findViewById<ConstraintLayout>(R.id.rlContent) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.rlContent).setVisibility(View.VISIBLE)
            // Set before the GL view exists so that later onResume calls resume it.
            parallaxInflated = true
            // Clears any earlier inflation so that a repeated download does not stack two GL
            // views.
            requireView().findViewById<RelativeLayout>(R.id.item_parallax_view).removeAllViews()
            layoutInflater.inflate(R.layout.layout_parallax, requireView().findViewById<RelativeLayout>(R.id.item_parallax_view), true)
            requireView().findViewById<GLWallpaperPreview>(R.id.glwp).setLayers(wallpaper.files.toTypedArray())
            requireView().findViewById<GLSurfaceView>(R.id.glwp).setVisibility(View.VISIBLE)

            // When the page is not in the foreground, rendering waits for onResume.
            if (resumed) {
                requireView().findViewById<GLWallpaperPreview>(R.id.glwp).resumePreview()
            }
        }
    }

    private fun showImagePreview() {
        if (view?.findViewById<ConstraintLayout>(R.id.rlContent) != null) {
            requireView().findViewById<ConstraintLayout>(R.id.rlContent).setVisibility(View.VISIBLE)
            AppUtils.loadLocalImage(requireView().findViewById<ImageView>(R.id.ivPreview), wallpaper.file)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showLoading() {
        if (view?.findViewById<LinearLayout>(R.id.llLoading) != null) {
            requireView().findViewById<LinearLayout>(R.id.llLoading).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.tvPercent).setText("$progress%")
            requireView().findViewById<ProgressBar>(R.id.pbProgress).setProgress(progress)
        }
    }

    private fun showError() {
        if (view?.findViewById<LinearLayout>(R.id.llLoading) != null) {
            // Hides the progress panel and shows the error panel; the download button's listener
            // starts the chain again from index 0.
            requireView().findViewById<LinearLayout>(R.id.llLoading).setVisibility(View.INVISIBLE)
            requireView().findViewById<LinearLayout>(R.id.llError).setVisibility(View.VISIBLE)
        }
    }

    private fun loadAd() {
        if (adHolder == null) {
            // When the manager returns no ad, nothing is bound and adHolder stays null, so the
            // next call tries again.
            val adHolder = adManager.nextAd(true) ?: return
            // Counts one more use of this ad before it is stored for release in onDestroy.
            adHolder.count = adHolder.count + 1
            this.adHolder = adHolder

            // The ad is kept even when the view is gone, so it is still released in onDestroy.
            if (view?.findViewById<RelativeLayout>(R.id.rlAd) == null) {
                return
            }

            AdHelper.bind(
                layoutInflater, adHolder.getNativeAd(),
                requireView().findViewById<RelativeLayout>(R.id.rlAd), 3)

            // When keyStorage reports native ads inactive, the method returns early and skips the
            // final setVisible call.
            if (!keyStorage.isNativeActive()) {
                return
            }
        }
        else {
            // Rebinds the ad already held rather than taking another from the manager.
            if (view?.findViewById<RelativeLayout>(R.id.rlAd) == null) {
                return
            }

            AdHelper.bind(
                layoutInflater, adHolder!!.getNativeAd(),
                requireView().findViewById<RelativeLayout>(R.id.rlAd), 3)

            if (!keyStorage.isNativeActive()) {
                return
            }
        }

        ViewUtils.setVisible(requireView().findViewById<RelativeLayout>(R.id.rlAd), false)
    }
}
