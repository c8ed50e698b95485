package com.ixveren.callscreenzvon.adapters;

import com.ixveren.callscreenzvon.data.models.Category;
import com.ixveren.callscreenzvon.data.models.Wallpaper;

/**
 * Receives picks from a category list, either a whole category or one wallpaper inside it.
 */
public interface CategoryListener {

  /** Notifies about simple category selected */
  void onCategorySelected(Category category);

  /** Notifies about simple category selected with wallpaper that should be opened */
  void onWallpaperSelected(Category category, Wallpaper wallpaper);
}
