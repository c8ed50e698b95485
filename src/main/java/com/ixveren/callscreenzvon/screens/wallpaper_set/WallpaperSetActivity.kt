package com.ixveren.callscreenzvon.screens.wallpaper_set

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.ui.ReopenAwareActivity
import com.ixveren.callscreenzvon.utils.AppUtils
import com.ixveren.callscreenzvon.feed.FeedViewModel
import com.ixveren.callscreenzvon.data.factory.FeedViewModelFactory
import com.ixveren.callscreenzvon.data.models.Category
import com.ixveren.callscreenzvon.data.models.Wallpaper
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.screens.preview.PreviewActivity
import kotlinx.android.synthetic.main.activity_wallpaper_set.*
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class WallpaperSetActivity : ReopenAwareActivity(R.layout.activity_wallpaper_set), KodeinAware {

    override val kodein by closestKodein()
    private val factory by instance<FeedViewModelFactory>()
    private val keyStorage by instance<KeyStorage>()
    private lateinit var category: Category
    private lateinit var viewModel: FeedViewModel
    private lateinit var adapter: WallpaperSetAdapter

    companion object IntentFactory {

        fun createIntent(activity: Activity, category: Category) =
            Intent(activity, WallpaperSetActivity::class.java).apply {
                // The key "category" must match the one read in onCreate, and Category travels as
                // a Serializable extra.
                putExtra("category", category)
            }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast is not nullable, so this throws if the activity was started without the extra
        // that createIntent adds.
        category = intent.getSerializableExtra("category") as Category
        viewModel = ViewModelProviders.of(this, factory).get(FeedViewModel::class.java)
        viewModel.loadPage(category.type, category.ref)

        // setupViews must run before observeData, because the observers use the lateinit adapter,
        // which is only assigned in setupViews.
        setupViews()
        observeData()
    }

    private fun observeData() {
        viewModel.initialState.observe(this, { status ->
            AppUtils.updateStatusViews(
                status,
                rv,
                progressBar,
                llError
            )
        })
        viewModel.pagedList.observe(this, {
            adapter.submitList(it)
        })
        viewModel.listLoadingState.observe(this, {
            adapter.setStatus(it)
        })
    }

    private fun setupViews() {
        tvTitle.text = category.title
        adapter = WallpaperSetAdapter(View.OnClickListener {
            // The tag is the Wallpaper that WallpaperSetViewHolder.bind put on the tile. A tile
            // with no wallpaper is INVISIBLE, so it gets no clicks.
            PreviewActivity.intentFactory(
                this@WallpaperSetActivity,
                category.type,
                category.ref,
                (it.tag as Wallpaper).image
            ).also { startActivity(it) }
        },keyStorage)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        tv_statusRetry.setOnClickListener {
            viewModel.retry()
        }
    }

    fun close(view: View) {
        onBackPressed()
    }

    override fun onDestroy() {
        // Native ads still held in the paged list are destroyed here, while the adapter and its
        // list still exist.
        adapter.releaseAds()
        super.onDestroy()
    }
}
