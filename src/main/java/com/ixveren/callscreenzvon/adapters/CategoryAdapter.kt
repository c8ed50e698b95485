/*
 * Shows a paged list of categories, each with a horizontal strip of its wallpapers, mixed with
 * native ads and a trailing loading row. Items arrive as a PagedList through onItemsChanged, and
 * each item's runtime class picks its view type and holder. onStatusChanged keeps the current
 * status, which decides whether getItemCount adds the loading row, so position math must use
 * super.getItemCount() when it needs only the list items. Every category row's inner list shares
 * one view pool, and releaseAds destroys the NativeAd items still in the list.
 */
package com.ixveren.callscreenzvon.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.ads2.NativeAdViewHolder
import com.ixveren.callscreenzvon.data.models.Category
import com.ixveren.callscreenzvon.data.models.CategoryWithWallpapers
import com.ixveren.callscreenzvon.data.models.Status
import com.ixveren.callscreenzvon.data.repository.KeyStorage

class CategoryAdapter(
    private val onCategoryClickListener: CategoryListener,
    private val keyStorage: KeyStorage
) : PagedListAdapter<Any, RecyclerView.ViewHolder>(CategoryWithWallpapers.DIFF_CALLBACK), StatusListener {

    /**
     * Starts as ERROR, so there is no loading row until a LOADING status arrives.
     */
    private var status = Status.ERROR
    /**
     * Given to every inner wallpaper list in CategoryViewHolder's init, so wallpaper views that
     * leave one category row can be reused by another.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()
    /**
     * One listener serves every title view; the cast works only because CategoryViewHolder.bind
     * stores the Category in the title's tag.
     */
    private val itemClickListener = View.OnClickListener {
        val category = it.tag as Category
        onCategoryClickListener.onCategorySelected(category)
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Checked first: while loading, the last position is the loading row, one past the
            // list items.
            isLoading && position == itemCount - 1 -> VIEW_TYPE_LOADING
            // A null item, such as a paging placeholder, matches neither check and becomes
            // VIEW_TYPE_EMPTY.
            getItem(position) is CategoryWithWallpapers -> VIEW_TYPE_CATEGORY
            getItem(position) is NativeAd -> VIEW_TYPE_AD
            else -> VIEW_TYPE_EMPTY
        }
    }

    override fun onBindViewHolder(baseHolder: RecyclerView.ViewHolder, position: Int) {

        // Tested first because, while loading, the last position is past the list and getItem must
        // not be called for it.
        if (getItemViewType(position) == VIEW_TYPE_LOADING) {
            (baseHolder as ProgressViewHolder).bind(status)

        } else if (itemCount > 0 && position < itemCount) {
            // Any other type is left unbound, so EmptyViewHolder rows keep their inflated layout.
            if (getItemViewType(position) == VIEW_TYPE_AD) {
                (baseHolder as NativeAdViewHolder).bind(getItem(position) as NativeAd)

            } else if (getItemViewType(position) == VIEW_TYPE_CATEGORY) {
                (baseHolder as CategoryViewHolder).bind(getItem(position) as CategoryWithWallpapers)
            }
        }

    }


    /**
     * VIEW_TYPE_CATEGORY has no branch of its own and reaches the else case, as would any
     * unmatched type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val layoutInflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            VIEW_TYPE_LOADING -> {
                val view = layoutInflater.inflate(R.layout.item_loading, parent, false)
                ProgressViewHolder(view)
            }

            VIEW_TYPE_AD -> {
                val view = layoutInflater.inflate(R.layout.layout_ad_list, parent, false)
                NativeAdViewHolder(view, keyStorage)
            }

            VIEW_TYPE_EMPTY -> {
                val view = layoutInflater.inflate(R.layout.item_empty, parent, false)
                EmptyViewHolder(view)
            }

            else -> {
                val view = layoutInflater.inflate(R.layout.item_category, parent, false)
                CategoryViewHolder(view)
            }
        }
    }


    /** The list items, plus the loading row while status is LOADING. */
    override fun getItemCount(): Int = super.getItemCount() + if (isLoading) 1 else 0

    /**
     * Entering or leaving LOADING is reported as an insert or a removal of the loading row, the
     * slot just past the list items.
     */
    override fun onStatusChanged(newStatus: Status) {
        val prevStatus = status
        val prevLoading = isLoading
        status = newStatus
        val nowLoading = isLoading
        if (prevLoading != nowLoading) {
            // Uses the count without the loading row, which is also that row's position. For
            // example, with 10 items and ERROR to LOADING, row 10 is inserted; with LOADING to
            // ERROR, row 10 is removed.
            val itemCount = super.getItemCount()
            if (prevLoading) {
                notifyItemRemoved(itemCount)
            } else {
                notifyItemInserted(itemCount)
            }
        } else if (nowLoading && prevStatus != newStatus) {
            notifyItemChanged(itemCount - 1)
        }
    }

    override fun onItemsChanged(list: PagedList<Any>) {
        // The new list is diffed against the current one with CategoryWithWallpapers.DIFF_CALLBACK
        // rather than redrawn as a whole.
        submitList(list)
    }

    override fun releaseAds() {
        // Stops at the list size, so the loading row's position is never passed to getItem. The
        // destroyed ads stay in the list.
        for (i in 0 until super.getItemCount()) {
            val item = getItem(i)
            if (item is NativeAd) {
                item.destroy()
            }
        }

    }

    private val isLoading: Boolean
        get() = status == Status.LOADING

    /**
     * ViewHolders
     */
    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val title: TextView = itemView.findViewById(R.id.tvTitle)
        private val wallpapersList: RecyclerView = itemView.findViewById(R.id.rv)
        /**
         * Each holder owns one inner adapter for its whole life, and bind only swaps that
         * adapter's data.
         */
        private val wallpapersAdapter: WallpaperAdapter = WallpaperAdapter(onCategoryClickListener)

        init {
            title.setOnClickListener(itemClickListener)
            wallpapersList.setRecycledViewPool(recycledViewPool)
            wallpapersList.layoutManager =
                LinearLayoutManager(
                    wallpapersList.context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
            // With a cache size of 0, views that leave the strip go straight to the shared pool
            // instead of a per-list cache.
            wallpapersList.setItemViewCacheSize(0)
            wallpapersList.adapter = wallpapersAdapter
        }

        fun bind(categoryWithWallpapers: CategoryWithWallpapers) {
            val category = categoryWithWallpapers.category
            // The tag must be set here because itemClickListener reads the Category back from it
            // on click.
            title.tag = category
            title.text = category.title
            wallpapersAdapter.setCategoryWithWallpapers(categoryWithWallpapers)
        }
    }

    companion object {

        /**
         * The values only need to be distinct; VIEW_TYPE_CATEGORY is matched in getItemViewType
         * but not in onCreateViewHolder.
         */
        private const val VIEW_TYPE_LOADING = 0
        private const val VIEW_TYPE_CATEGORY = 1
        private const val VIEW_TYPE_AD = 3
        private const val VIEW_TYPE_EMPTY = 4
    }

    class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

        fun bind(status: Status) {
            // Hidden for every status except LOADING.
            progressBar.visibility =
                if (status == Status.LOADING) View.VISIBLE else View.GONE
        }
    }

    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
