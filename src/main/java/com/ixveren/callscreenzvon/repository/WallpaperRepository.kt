package com.ixveren.callscreenzvon.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixveren.callscreenzvon.data.models.CategoryWithWallpapers
import com.ixveren.callscreenzvon.data.models.Wallpaper
import com.ixveren.callscreenzvon.utils.AppUtils
import io.reactivex.Single
import java.lang.reflect.Type
import java.net.URL

/** Reads the wallpaper lists as JSON from the content server. */
class WallpaperRepository {
    private val gson = Gson()

    /** The category rows of a tab type, each filled in place with the wallpapers of its ref. */
    fun getCategories(type: Int): Single<List<CategoryWithWallpapers>> = Single.fromCallable {
        val categories: List<CategoryWithWallpapers> =
            fetch("android/categories/$type.json", object : TypeToken<List<CategoryWithWallpapers>>() {}.type)
        categories.forEach { it.wallpapers.addAll(fetchWallpapers(it.category.ref)) }
        categories
    }

    fun getWallpapers(type: Int, link: String): Single<List<Wallpaper>> =
        Single.fromCallable { fetchWallpapers(link) }

    private fun fetchWallpapers(link: String): List<Wallpaper> =
        fetch(link, object : TypeToken<List<Wallpaper>>() {}.type)

    private fun <T> fetch(path: String, type: Type): T =
        URL(AppUtils.serverUrl() + path).openStream().reader().use { gson.fromJson(it, type) }
}
