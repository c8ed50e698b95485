/*
 * Groups up to three wallpapers, any of which may be left null, and supplies a DiffUtil callback
 * for adapters of plain Objects. Two sets count as the same item when both are of this type and
 * their first wallpapers have equal preview images. The content check then always answers true, so
 * a matched set is never rebound for a content change. The callback lives in a public static field
 * that the Companion can read or replace.
 */
package com.ixveren.callscreenzvon.data.models;

import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

/** A group of up to three wallpapers */
public final class WallpapersSet {
    private Wallpaper firstWallpaper;
    private Wallpaper secondWallpaper;
    private Wallpaper thirdWallpaper;

    public final Wallpaper getFirstWallpaper() {
        return firstWallpaper;
    }

    public final Wallpaper getSecondWallpaper() {
        return secondWallpaper;
    }

    public final Wallpaper getThirdWallpaper() {
        return thirdWallpaper;
    }

    public final void setFirstWallpaper(Wallpaper value) {
        firstWallpaper = value;
    }

    public final void setSecondWallpaper(Wallpaper value) {
        secondWallpaper = value;
    }

    public final void setThirdWallpaper(Wallpaper value) {
        thirdWallpaper = value;
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {

        public final DiffUtil.ItemCallback<Object> getDIFF_CALLBACK() {
            return WallpapersSet.DIFF_CALLBACK;
        }

        public final void setDIFF_CALLBACK(DiffUtil.ItemCallback<Object> value) {
            WallpapersSet.DIFF_CALLBACK = value;
        }

        private Companion() {
        }

    }

    public static DiffUtil.ItemCallback<Object> DIFF_CALLBACK = new DiffUtil.ItemCallback<Object>() {

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            if (oldItem instanceof WallpapersSet && newItem instanceof WallpapersSet) {
                Wallpaper oldFirst = ((WallpapersSet) oldItem).getFirstWallpaper();
                // Both sets need a non-null first wallpaper here. The second and third are never
                // compared, so two sets that share a first image but differ after it count as the
                // same, unchanged item.
                String oldImage = oldFirst.getImage();
                Wallpaper newFirst = ((WallpapersSet) newItem).getFirstWallpaper();
                return Objects.equals(oldImage, newFirst.getImage());
            } else {
                return false;
            }
        }

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return true;
        }
    };
}
