/*
 * Pairs a category with the list of its wallpapers and supplies a DiffUtil callback for list
 * adapters whose items are plain Objects. Two rows count as the same item when both are of this
 * type and their category refs are equal, with two null refs also matching. A matched pair then
 * counts as unchanged only when its wallpaper lists are equal. The callback is a public static
 * field that the Companion can also read or replace, so a replacement affects every later reader.
 */
package com.ixveren.callscreenzvon.data.models;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.Objects;

public final class CategoryWithWallpapers {

    private final Category category = new Category();
    private final ArrayList<Wallpaper> mWallpapers = new ArrayList<>();

    public final Category getCategory() {
        return category;
    }

    public final ArrayList<Wallpaper> getWallpapers() {
        return mWallpapers;
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {

        public final DiffUtil.ItemCallback<Object> getDIFF_CALLBACK() {
            return CategoryWithWallpapers.DIFF_CALLBACK;
        }

        public final void setDIFF_CALLBACK(DiffUtil.ItemCallback<Object> value) {
            CategoryWithWallpapers.DIFF_CALLBACK = value;
        }

        private Companion() {
        }

    }

    public static DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            // An item of any other type never matches, so DiffUtil treats it as removed and
            // re-added.
            if (oldItem instanceof CategoryWithWallpapers && newItem instanceof CategoryWithWallpapers) {
                String oldRef = ((CategoryWithWallpapers) oldItem).getCategory().getRef();
                Category newCategory = ((CategoryWithWallpapers) newItem).getCategory();
                return Objects.equals(oldRef, newCategory.getRef());
            } else {
                return false;
            }
        }

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            // Reached only for two rows of the same category; they differ once its wallpapers do.
            ArrayList<Wallpaper> oldWallpapers = ((CategoryWithWallpapers) oldItem).getWallpapers();
            // Wallpaper does not override equals, so the lists are equal only when they hold the
            // same Wallpaper instances in the same order.
            return oldWallpapers.equals(((CategoryWithWallpapers) newItem).getWallpapers());
        }
    };
}
