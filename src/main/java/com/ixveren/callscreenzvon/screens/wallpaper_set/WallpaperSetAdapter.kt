/*
 * Binds a paged list whose items are wallpaper sets, native ads or null placeholders, and
 * getItemViewType maps each of them to a row type (1, 3 or 4). While the status is LOADING, one
 * trailing progress row (type 0) is added. The activity feeds the list through submitList and the
 * load state through setStatus, which inserts or removes that row, so itemCount can exceed the
 * list size by one. Code that reads list items therefore uses super.getItemCount(). Set rows show
 * up to three wallpapers, each slot tagged with its Wallpaper for the shared click listener.
 */
package com.ixveren.callscreenzvon.screens.wallpaper_set

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.makeramen.roundedimageview.RoundedImageView
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.ads2.NativeAdViewHolder
import com.ixveren.callscreenzvon.data.models.Status
import com.ixveren.callscreenzvon.data.models.WallpapersSet
import com.ixveren.callscreenzvon.utils.AppUtils
import com.ixveren.callscreenzvon.data.repository.KeyStorage

class WallpaperSetAdapter(
    private val onClickListener: View.OnClickListener,
    private val keyStorage: KeyStorage
) : PagedListAdapter<Any, RecyclerView.ViewHolder>(WallpapersSet.DIFF_CALLBACK) {
    /**
     * Starts as ERROR, which adds no row, so no progress row appears until setStatus receives
     * LOADING.
     */
    private var status: Status = Status.ERROR

    private fun isLoading(): Boolean = status == Status.LOADING

    /** The list items, plus the loading row while status is LOADING. */
    override fun getItemCount(): Int = super.getItemCount() + if (isLoading()) 1 else 0

    /**
     * RecyclerView is only notified when the status moves into or out of LOADING, the one state
     * that adds the loading row past the list items.
     */
    fun setStatus(newStatus: Status) {
        val preStatus = this.status
        val prevExtraRow = isLoading()
        this.status = newStatus
        val extraRow = isLoading()
        if (prevExtraRow != extraRow) {
            // Example: with 20 list items, moving into LOADING inserts the row at position 20, and
            // moving out of LOADING removes position 20.
            val count = super.getItemCount()
            if (prevExtraRow) notifyItemRemoved(count) else notifyItemInserted(count)
        } else if (extraRow && preStatus != newStatus) {
            notifyItemChanged(itemCount - 1)
        }
    }

    fun releaseAds() {
        // Walks only the list items, not the progress row, and destroys each NativeAd found;
        // placeholders and sets fail the type check and are left alone.
        for (i in 0 until super.getItemCount()) {
            val item = this.getItem(i)
            if (item is NativeAd) item.destroy()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // These view types match the values getItemViewType returns; anything other than 0, 3 or
        // 4, in practice 1, builds a set row.
        return when (viewType) {
            0 -> LoadingViewHolder(inflater.inflate(R.layout.item_loading, parent, false))
            3 -> {
                NativeAdViewHolder(
                    inflater.inflate(
                        R.layout.layout_ad_list,
                        parent,
                        false
                    ),keyStorage
                )

            }
            4 -> {
                EmptyViewHolder(inflater.inflate(R.layout.item_empty, parent, false))
            }
            else -> {
                WallpaperSetViewHolder(
                    inflater.inflate(
                        R.layout.item_wallpaper_set,
                        parent,
                        false
                    )
                )
            }
        }
    }

    override fun onBindViewHolder(baseHolder: RecyclerView.ViewHolder, position: Int) {
        when {
            getItemViewType(position) == 0 -> (baseHolder as LoadingViewHolder).bind(status)
            this.itemCount > 0 && position < this.itemCount -> {
                // Type 4 rows, which cover placeholders and unknown items, get no binding and stay
                // as inflated empty views.
                when {
                    getItemViewType(position) == 3 -> {
                        (baseHolder as NativeAdViewHolder).bind(getItem(position) as NativeAd)
                    }
                    getItemViewType(position) == 1 -> {
                        // Type 1 is returned only for a WallpapersSet, so the item is non-null
                        // here.
                        val wallpapersSet = getItem(position) as WallpapersSet?
                        (baseHolder as WallpaperSetViewHolder).bind(wallpapersSet!!)
                    }
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // getItem also makes the paged list load around this position
        if (position < super.getItemCount()) getItem(position)
        // While loading, the last position is the loading view, one past the list items. A
        // null placeholder, or any item that is neither a set nor an ad, gets type 4.
        return if (isLoading() && position == this.itemCount - 1) {
            0
        } else when (getItem(position)) {
            is WallpapersSet -> 1
            is NativeAd -> 3
            else -> 4
        }
    }

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val progressBar: ProgressBar = view.findViewById(R.id.progressBar)

        fun bind(status: Status) {
            progressBar.visibility = if (status == Status.LOADING) View.VISIBLE else View.GONE
        }
    }

    /**
     * Inner so its slots can reach the adapter's click listener. The listener is attached once in
     * init and bind only swaps the tags, so a reused holder reports the wallpaper it currently
     * shows.
     */
    inner class WallpaperSetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val rlFirst: RelativeLayout = itemView.findViewById(R.id.rlFirst)
        private val rivFirst: RoundedImageView = itemView.findViewById(R.id.rivFirst)
        private val rlSecond: RelativeLayout = itemView.findViewById(R.id.rlSecond)
        private val rivSecond: RoundedImageView = itemView.findViewById(R.id.rivSecond)
        private val rlThird: RelativeLayout = itemView.findViewById(R.id.rlThird)
        private val rivThird: RoundedImageView = itemView.findViewById(R.id.rivThird)

        init {
            rlFirst.setOnClickListener(onClickListener)
            rlSecond.setOnClickListener(onClickListener)
            rlThird.setOnClickListener(onClickListener)
        }

        fun bind(wallpapersSet: WallpapersSet) {
            rlFirst.tag = wallpapersSet.firstWallpaper
            rlSecond.tag = wallpapersSet.secondWallpaper
            rlThird.tag = wallpapersSet.thirdWallpaper
            // The first wallpaper is required, and a set without one throws here. Later slots show
            // only if each earlier one exists: with first and second but no third, rlSecond
            // becomes VISIBLE and rlThird INVISIBLE, and if second is null, third is hidden even
            // when present. Visibility is set on every bind because holders are reused.
            AppUtils.loadRemoteImage(rivFirst, wallpapersSet.firstWallpaper!!.image)
            wallpapersSet.secondWallpaper?.let {
                rlSecond.visibility = View.VISIBLE
                AppUtils.loadRemoteImage(rivSecond, it.image)

                wallpapersSet.thirdWallpaper?.let {
                    rlThird.visibility = View.VISIBLE
                    AppUtils.loadRemoteImage(rivThird, it.image)
                } ?: kotlin.run { rlThird.visibility = View.INVISIBLE }

            } ?: kotlin.run {
                // INVISIBLE rather than GONE keeps the empty slots' space in the layout.
                rlSecond.visibility = View.INVISIBLE
                rlThird.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Used for type 4 rows; it looks up no views and binds nothing.
     */
    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
