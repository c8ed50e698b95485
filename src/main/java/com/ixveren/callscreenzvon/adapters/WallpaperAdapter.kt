/*
 * Fills the horizontal strip inside a category row: one cell per wallpaper of the category,
 * followed by a final "tap more" cell. setCategoryWithWallpapers swaps in a category and its
 * wallpapers and redraws every cell. A wallpaper click reports the current category together with
 * that wallpaper, and the tap-more cell reports just the category, both to the same
 * CategoryListener.
 */
package com.ixveren.callscreenzvon.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.data.models.Category
import com.ixveren.callscreenzvon.data.models.CategoryWithWallpapers
import com.ixveren.callscreenzvon.data.models.Wallpaper
import com.ixveren.callscreenzvon.utils.AppUtils

class WallpaperAdapter(private val onCategoryClickListener: CategoryListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds a default Category() until setCategoryWithWallpapers first runs.
     */
    private var category: Category = Category()
    private val wallpapers: MutableList<Wallpaper> = ArrayList<Wallpaper>()

    private val wallpaperClickListener = View.OnClickListener {
        val wallpaper = it.tag as Wallpaper
        // Reads the category field at click time, so it reports whichever category is bound when
        // the click happens.
        onCategoryClickListener.onWallpaperSelected(category, wallpaper)
    }

    fun setCategoryWithWallpapers(categoryWithWallpapers: CategoryWithWallpapers) {
        category = categoryWithWallpapers.category
        val wallpapers = categoryWithWallpapers.wallpapers
        // Clears before adding so the old wallpapers are replaced, not appended to. With no diff
        // available, notifyDataSetChanged redraws every cell.
        this.wallpapers.clear()
        this.wallpapers.addAll(wallpapers)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // The extra slot is the tap-more cell, so the count is at least 1. For example, 3
        // wallpapers give 4 items, and position 3 is tap-more.
        return wallpapers.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == itemCount - 1) {
            VIEW_TYPE_TAP_MORE
        } else {
            VIEW_TYPE_WALLPAPER
        }
    }

    override fun onBindViewHolder(baseHolder: RecyclerView.ViewHolder, position: Int) {

        if (getItemViewType(position) == VIEW_TYPE_TAP_MORE) {
            (baseHolder as TapMoreViewHolder).itemView.setOnClickListener {
                onCategoryClickListener.onCategorySelected(category)
            }
        } else {
            (baseHolder as WallpaperViewHolder).bind(wallpapers[position])
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val layoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_TAP_MORE) {
            val view = layoutInflater.inflate(R.layout.item_tap_more, parent, false)
            TapMoreViewHolder(view)
        } else {
            val view = layoutInflater.inflate(R.layout.item_wallpaper, parent, false)
            WallpaperViewHolder(view)
        }


    }

    private companion object {

        const val VIEW_TYPE_WALLPAPER = 1
        const val VIEW_TYPE_TAP_MORE = 2
    }

    inner class WallpaperViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val wallpaperImage: RoundedImageView = itemView.findViewById(R.id.rivWallpaper)

        init {
            itemView.setOnClickListener(wallpaperClickListener)
        }

        fun bind(wallpaper: Wallpaper) {
            itemView.tag = wallpaper
            AppUtils.loadRemoteImage(wallpaperImage, wallpaper.image)
        }
    }

    class TapMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
