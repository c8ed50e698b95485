/*
 * Shows the wallpaper sets of one category as a paged list. The category arrives as a serializable
 * intent extra, and its type and ref drive a FeedViewModel page load. Three LiveData streams then
 * feed the initial status views, the paged list and the footer loading state into the adapter.
 * Tapping a wallpaper opens PreviewActivity for its image, and the adapter's native ads are
 * released when the activity is destroyed.
 */
package com.ixveren.callscreenzvon.screens.wallpaper_set

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.ui.ReopenAwareActivity
import com.ixveren.callscreenzvon.utils.AppUtils
import com.ixveren.callscreenzvon.feed.FeedViewModel
import com.ixveren.callscreenzvon.feed.WallpaperViewModelFactory
import com.ixveren.callscreenzvon.data.models.Category
import com.ixveren.callscreenzvon.data.models.Wallpaper
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.screens.preview.PreviewActivity
import org.kodein.di.DIAware
import org.kodein.di.android.closestDI
import org.kodein.di.generic.instance

class WallpaperSetActivity : ReopenAwareActivity(R.layout.activity_wallpaper_set), DIAware {

    override val di by closestDI()
    private val factory by instance<WallpaperViewModelFactory>()
    private val keyStorage by instance<KeyStorage>()
    private lateinit var category: Category
    private lateinit var viewModel: FeedViewModel
    private lateinit var adapter: WallpaperSetAdapter

    companion object IntentFactory {

        /**
         * Stores the category under the same "category" key that onCreate reads back, so both
         * sides must agree on that key and Category must stay serializable.
         */
        fun createIntent(activity: Activity, category: Category) =
            Intent(activity, WallpaperSetActivity::class.java).apply {
                putExtra("category", category)
            }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails if the extra is missing or of another type; createIntent always supplies
        // it.
        category = intent.getSerializableExtra("category") as Category
        viewModel = ViewModelProviders.of(this, factory).get(FeedViewModel::class.java)
        viewModel.loadPage(category.type, category.ref)

        // setupViews must run before observeData, because the observers call the lateinit adapter
        // that setupViews creates.
        setupViews()
        observeData()
    }

    private fun observeData() {
        viewModel.initialStateLiveData.observe(this, { status ->
            AppUtils.updateStatusViews(
                status,
                findViewById(R.id.rv),
                findViewById(R.id.progressBar),
                findViewById(R.id.llError)
            )
        })
        viewModel.listLiveData.observe(this, {
            adapter.submitList(it)
        })
        viewModel.listLoadingStateLiveData.observe(this, {
            adapter.setStatus(it)
        })
    }

    private fun setupViews() {
        findViewById<TextView>(R.id.tvTitle).text = category.title
        // Each set row tags its slots with their Wallpaper, so the clicked view's tag gives the
        // image to preview, passed along with the category's type and ref.
        adapter = WallpaperSetAdapter(View.OnClickListener {
            PreviewActivity.createIntent(
                this@WallpaperSetActivity,
                category.type,
                category.ref,
                (it.tag as Wallpaper).image
            ).also { startActivity(it) }
        },keyStorage)
        val rv = findViewById<RecyclerView>(R.id.rv)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        findViewById<View>(R.id.tv_statusRetry).setOnClickListener {
            viewModel.retry()
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it only goes back.
     */
    fun close(view: View) {
        onBackPressed()
    }

    override fun onDestroy() {
        // Ads are destroyed while the adapter still holds its list, before the base class tears
        // the activity down.
        adapter.releaseAds()
        super.onDestroy()
    }
}
