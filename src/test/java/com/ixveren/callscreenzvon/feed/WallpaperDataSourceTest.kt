/*
 * Tests WallpaperDataSource directly. It checks how fetched wallpapers group into sets (threes, or
 * pairs for type 1), how the item list slices into pages of four and where deliverResult places an
 * ad. source() builds one data source with a single-thread executor and a fresh repository.
 * initialLoad() calls loadInitial and idles until its callback has fired.
 */
package com.ixveren.callscreenzvon.feed

import androidx.paging.PageKeyedDataSource
import com.google.android.gms.ads.nativead.NativeAd
import com.ixveren.callscreenzvon.AppDriver
import com.ixveren.callscreenzvon.AppTest
import com.ixveren.callscreenzvon.data.models.Status
import com.ixveren.callscreenzvon.data.models.WallpapersSet
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.repository.WallpaperRepository
import com.ixveren.callscreenzvon.stubs.ContentServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.nio.file.Files
import java.util.concurrent.Executors

class WallpaperDataSourceTest : AppTest() {

    private fun source(type: Int, link: String) =
        WallpaperDataSource(KeyStorage(app), Executors.newSingleThreadExecutor(), WallpaperRepository(), type, link)

    private fun initialLoad(source: WallpaperDataSource): List<Any?> {
        var page: List<Any?>? = null
        // Asks for a page size of 5 with placeholders off. Only the three-argument onResult
        // records data; the positioned one is ignored.
        source.loadInitial(PageKeyedDataSource.LoadInitialParams(5, false), object : PageKeyedDataSource.LoadInitialCallback<Int, Any>() {
            override fun onResult(data: MutableList<Any>, position: Int, totalCount: Int, previousPageKey: Int?, nextPageKey: Int?) {}
            override fun onResult(data: MutableList<Any>, previousPageKey: Int?, nextPageKey: Int?) {
                page = data.toList()
            }
        })
        AppDriver.idleUntil { page != null }
        return page!!
    }

    @Test
    fun wallpapersGroupInThreesOrInPairsForCallScreens() {
        val dir = Files.createTempDirectory("content")
        Files.createDirectories(dir.resolve("android"))
        // Seven entries, each with a preview image and a video ref.
        Files.write(dir.resolve("android/seven.json"), ("[" + (1..7).joinToString(",") { "{\"preview_image\":\"p$it.png\",\"ref\":\"v$it.mp4\"}" } + "]").toByteArray())
        // Port 0 takes any free port, and use() stops the server even if an assertion fails.
        ContentServer(dir, 0).use { seven ->
            System.setProperty("server.url", seven.baseUrl())
            val sizes = { type: Int ->
                initialLoad(source(type, "android/seven.json")).map { item ->
                    (item as WallpapersSet?)?.let { listOfNotNull(it.firstWallpaper, it.secondWallpaper, it.thirdWallpaper).size }
                }
            }
            // Three sets are a short first page, four fill it; with no ad either page stays as it is.
            assertEquals(listOf(3, 3, 1), sizes(5))
            // Type 1 pairs the same seven: 2 + 2 + 2 + 1.
            assertEquals(listOf(2, 2, 2, 1), sizes(1))
        }
    }

    @Test
    fun pagesSliceByFourAndGetAnAdThirdWhenFullLastOtherwise() {
        // Type 6 with an empty link: nothing is fetched here, and the items are filled in by hand.
        val source = source(6, "")
        @Suppress("UNCHECKED_CAST")
        val items = WallpaperDataSource.`access$getItems$p`(source) as ArrayList<Any>
        items.addAll(1..10)
        // Page n covers indices 4n up to 4n + 4, cut at the list size. Page 0 gives 1 to 4, page 2
        // starts at index 8 and has only 9 and 10, and page 3 starts at 12, past the end, so it is
        // empty.
        assertEquals(listOf(listOf(1, 2, 3, 4), listOf(9, 10), emptyList<Any>()), listOf(0, 2, 3).map { WallpaperDataSource.`access$sliceItems`(source, it) })
        var delivered: List<Any?>? = null
        var nextKey: Int? = null
        val callback = object : PageKeyedDataSource.LoadCallback<Int, Any>() {
            override fun onResult(data: MutableList<Any>, adjacentPageKey: Int?) {
                delivered = data.toList()
                nextKey = adjacentPageKey
            }
        }
        val ad = NativeAd("Ad")
        source.deliverResult(ad, arrayListOf<Any>(1, 2, 3, 4), 1, callback, null)
        // A full page of four with an ad gets it at index 2, and the next key is the page plus
        // one.
        assertEquals(listOf(1, 2, ad, 3, 4) to 2, delivered to nextKey)
        source.deliverResult(ad, arrayListOf<Any>(9, 10), 2, callback, null)
        // A short page gets its ad at the end.
        assertEquals(listOf(9, 10, ad), delivered)
        source.deliverResult(null, arrayListOf<Any>(5, 6, 7, 8), 1, callback, null)
        assertEquals(listOf(5, 6, 7, 8), delivered)
        delivered = null
        // An empty page calls no callback. It marks the feed as fully loaded and posts SUCCESS,
        // both through LiveData, hence the idling.
        source.deliverResult(null, arrayListOf<Any>(), 3, callback, null)
        AppDriver.idleUntil { source.initialStatus.value == Status.LOADED_ALL }
        assertNull(delivered)
        assertEquals(Status.SUCCESS, source.status.value)
    }
}
