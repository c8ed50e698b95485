/*
 * Shows a paged list of rows that each hold up to two wallpapers, mixed with native ads and a
 * trailing loading row. Items arrive as a PagedList through onItemsChanged, and each item's
 * runtime class picks its view type and holder. onStatusChanged keeps the current status, which
 * decides whether getItemCount adds the loading row, so position math uses super.getItemCount() to
 * count only the list items. Clicks on either half of a row go to the one View.OnClickListener
 * passed in, with that half's Wallpaper held in the clicked view's tag.
 */
package com.ixveren.callscreenzvon.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.makeramen.roundedimageview.RoundedImageView
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.ads2.NativeAdViewHolder
import com.ixveren.callscreenzvon.data.models.Status
import com.ixveren.callscreenzvon.data.models.WallpapersSet
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.utils.AppUtils

class WallpapersSetAdapter(
    private val onClickListener: View.OnClickListener,
    private val keyStorage: KeyStorage
) :
    PagedListAdapter<Any, RecyclerView.ViewHolder>(WallpapersSet.DIFF_CALLBACK), StatusListener {

    /**
     * Starts as ERROR, so there is no loading row until a LOADING status arrives.
     */
    private var status = Status.ERROR

    override fun getItemViewType(position: Int): Int {
        return when {
            // Checked first: while loading, the last position is the loading row, one past the list
            // items. Null items, such as paging placeholders, and other types become
            // VIEW_TYPE_NONE, which gets no bind.
            isLoading && position == itemCount - 1 -> VIEW_TYPE_LOADING
            getItem(position) is WallpapersSet -> VIEW_TYPE_PAIR
            getItem(position) is NativeAd -> VIEW_TYPE_AD
            else -> VIEW_TYPE_NONE
        }
    }

    override fun onBindViewHolder(baseHolder: RecyclerView.ViewHolder, position: Int) {

            // Tested first so the loading row's position, which is past the list, is never passed
            // to getItem.
            if (getItemViewType(position) == VIEW_TYPE_LOADING) {
                (baseHolder as ProgressViewHolder).bind(status)
            } else if (itemCount > 0 && position < itemCount) {
                // VIEW_TYPE_NONE rows get no bind and keep the plain item_empty layout.
                if (getItemViewType(position) == VIEW_TYPE_AD) {
                    (baseHolder as NativeAdViewHolder).bind(getItem(position) as NativeAd)

                } else if (getItemViewType(position) == VIEW_TYPE_PAIR) {
                    (baseHolder as PairViewHolder).bind(getItem(position) as WallpapersSet)
                }
            }


    }

    /**
     * VIEW_TYPE_PAIR has no branch of its own and reaches the else case.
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
            VIEW_TYPE_NONE -> {

                val view = layoutInflater.inflate(R.layout.item_empty, parent, false)
                EmptyViewHolder(view)
            }

            else -> {

                val view = layoutInflater.inflate(R.layout.item_pair_call_screen, parent, false)
                PairViewHolder(view)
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
            // The loading row's position equals the list size. For example, with 8 items and ERROR
            // to LOADING, row 8 is inserted; with LOADING to ERROR, row 8 is removed.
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
        // The new list is diffed against the current one with WallpapersSet.DIFF_CALLBACK.
        submitList(list)
    }

    override fun releaseAds() {
        // Stops at the list size so the loading row's position is never passed to getItem. The ads
        // stay in the list after they are destroyed.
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
    inner class PairViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val firstContainer: RelativeLayout = itemView.findViewById(R.id.rlFirst)
        private val firstImage: RoundedImageView = itemView.findViewById(R.id.rivFirst)
        private val secondContainer: RelativeLayout = itemView.findViewById(R.id.rlSecond)
        private val secondImage: RoundedImageView = itemView.findViewById(R.id.rivSecond)

        /**
         * Set once for each holder; bind only changes the tags the listener reads.
         */
        init {
            firstContainer.setOnClickListener(onClickListener)
            secondContainer.setOnClickListener(onClickListener)
        }

        /**
         * firstWallpaper must be non-null, because the !! throws otherwise; secondWallpaper may be
         * null, which leaves the second container's tag null.
         */
        fun bind(pairCallScreen: WallpapersSet) {
            firstContainer.tag = pairCallScreen.firstWallpaper
            secondContainer.tag = pairCallScreen.secondWallpaper
            AppUtils.loadRemoteImage(firstImage, pairCallScreen.firstWallpaper!!.image)
            if (pairCallScreen.secondWallpaper != null) {
                secondContainer.visibility = View.VISIBLE
                AppUtils.loadRemoteImage(secondImage, pairCallScreen.secondWallpaper!!.image)
            } else {
                // INVISIBLE, unlike GONE, keeps the second slot's layout space, so a row with one
                // wallpaper is laid out like a full row.
                secondContainer.visibility = View.INVISIBLE
            }
        }

    }

    companion object {

        private const val VIEW_TYPE_LOADING = 0
        private const val VIEW_TYPE_PAIR = 1
        private const val VIEW_TYPE_AD = 3
        private const val VIEW_TYPE_NONE = 4

    }

    class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

        fun bind(status: Status) {
            // Hidden for every status except LOADING.
            progressBar.visibility =
                if (status === Status.LOADING) View.VISIBLE else View.GONE
        }
    }

    /**
     * Has no bind; it only shows item_empty for null or unrecognised items.
     */
    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
