/*
 * Shows one tab as a paged RecyclerView list, for the category number passed in its arguments.
 * onCreate reads that number, gets FeedViewModel from the injected factory and starts its load. It
 * then picks the adapter: for category 1, a wallpaper list on the fixed call.json link, and for
 * any other number, a category list. Views are wired in onViewCreated. The view model's streams
 * are observed only in onActivityCreated, after loadPage has set them. Clicks open the preview,
 * category set or permission screens.
 */
package com.ixveren.callscreenzvon.adapters

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.feed.FeedViewModel
import com.ixveren.callscreenzvon.feed.WallpaperViewModelFactory
import com.ixveren.callscreenzvon.data.models.Category
import com.ixveren.callscreenzvon.data.models.Wallpaper
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.screens.permission.PermissionActivity
import com.ixveren.callscreenzvon.screens.preview.PreviewActivity
import com.ixveren.callscreenzvon.screens.wallpaper_set.WallpaperSetActivity
import com.ixveren.callscreenzvon.utils.AppUtils
import org.kodein.di.DIAware
import org.kodein.di.android.x.closestDI
import org.kodein.di.generic.instance

class CategoriesFragment :
    Fragment(R.layout.fragment_categories),
    DIAware,
    CategoryListener {

    companion object {
        /**
         * Stores the tab number under the "category" key that onCreate reads back with
         * requireArguments, so the fragment must be built here or with the same bundle; a missing
         * key reads as 0.
         */
        fun newInstance(category: Int): Fragment {
            val fragment = CategoriesFragment()
            val bundle = Bundle()
            bundle.putInt("category", category)
            fragment.arguments = bundle
            return fragment
        }
    }

    override val di by closestDI()

    private val feedFactory by instance<WallpaperViewModelFactory>()

    private val keyStorage by instance<KeyStorage>()

    private lateinit var viewModel: FeedViewModel

    /**
     * Holds whichever adapter onCreate picks; setupViews casts it to PagedListAdapter, so any
     * adapter assigned here must also be one.
     */
    private lateinit var adapter: StatusListener

    /**
     * Always overwritten in onCreate from the arguments.
     */
    private var category: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        category = requireArguments().getInt("category")
        viewModel = ViewModelProviders.of(this, feedFactory).get(FeedViewModel::class.java)
        // loadPage has to run here, before observeViewModel reads the view model's lateinit
        // streams.
        adapter =
            if (category == 1) {
                viewModel.loadPage(
                    category,
                    link = "android/call.json"
                )
                // Each row's view tag must hold its Wallpaper; the preview gets the same category
                // 1 and link the page was loaded with.
                WallpapersSetAdapter(View.OnClickListener {
                    val wallpaper = it.tag as Wallpaper
                    startActivity(
                        PreviewActivity.createIntent(
                            requireActivity(),
                            category = 1,
                            link = "android/call.json",
                            wallpaper.image
                        )
                    )
                }, keyStorage)
            } else {
                viewModel.loadPage(category)
                // This adapter reports clicks back through onWallpaperSelected and
                // onCategorySelected.
                CategoryAdapter(this, keyStorage)
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume, so the button hides after returning from PermissionActivity
        // with all three permissions granted.
        val c = requireContext()
        // The permission button is shown only on the call tab while a permission is missing
        requireView().findViewById<Button>(R.id.btnPermission).visibility =
            if (category == 1 && (!AppUtils.isNotificationListenerEnabled(
                    c
                ) || !AppUtils.canDrawOverlays(
                    c
                ) || !AppUtils.hasReadPhoneStatePermission(c))
            ) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // The adapter is created in onCreate and outlives view recreation, so its ads are released
        // only when the fragment itself is destroyed.
        adapter.releaseAds()
        super.onDestroy()
    }

    private fun observeViewModel() {
        // The observers stop with the view, while the adapter and view model live on; the
        // first-load status toggles content, progress bar and error block.
        viewModel.initialStateLiveData.observe(viewLifecycleOwner, Observer {
            AppUtils.updateStatusViews(
                it,
                requireView().findViewById<RelativeLayout>(R.id.rlContent),
                requireView().findViewById<ProgressBar>(R.id.progressBar),
                requireView().findViewById<LinearLayout>(R.id.llError)
            )
        })

        viewModel.listLiveData.observe(viewLifecycleOwner, Observer {
            adapter.onItemsChanged(it)
        })

        viewModel.listLoadingStateLiveData.observe(viewLifecycleOwner, Observer {
            adapter.onStatusChanged(it)
        })
    }

    private fun setupViews() {
        requireView().findViewById<RecyclerView>(R.id.rv).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@CategoriesFragment.adapter as PagedListAdapter<*, *>
        }

        requireView().findViewById<TextView>(R.id.tvRetry).setOnClickListener {
            // Invalidating the current data source makes the list reload from a fresh one.
            viewModel.retry()
        }

        requireView().findViewById<Button>(R.id.btnPermission).setOnClickListener {
            startActivity(Intent(requireContext(), PermissionActivity::class.java))
        }
    }

    /**
     * The parameter shadows the field: this.category is the tab number, and the Category's ref
     * becomes the preview's link.
     */
    override fun onWallpaperSelected(category: Category, wallpaper: Wallpaper) {
        startActivity(
            PreviewActivity.createIntent(
                requireActivity(),
                category = this.category,
                link = category.ref,
                wallpaper.image
            )
        )
    }

    override fun onCategorySelected(category: Category) {
        // Stamps the tab number onto the passed Category object itself before it goes into the
        // intent.
        category.type = this.category
        startActivity(
            WallpaperSetActivity.createIntent(
                requireActivity(),
                category
            )
        )
    }

}
