/*
 * Checks the wallpaper feeds served by the test content server. It covers the call-screen tab's
 * pairs, the other tabs' category rows, a category opened in threes, the loading row while a later
 * page loads, the tab kept across recreation, the end of loading threads and error with retry.
 * main() launches and follows the splash, shown() finds the CategoriesFragment in the container,
 * and loaded() waits until a RecyclerView has both a paged list and laid-out rows. Everything
 * reads the PagedListAdapter's current list, whose entries can be null placeholders.
 */
package com.ixveren.callscreenzvon

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixveren.callscreenzvon.adapters.CategoriesFragment
import com.ixveren.callscreenzvon.data.models.Category
import com.ixveren.callscreenzvon.data.models.CategoryWithWallpapers
import com.ixveren.callscreenzvon.data.models.Status
import com.ixveren.callscreenzvon.data.models.WallpapersSet
import com.ixveren.callscreenzvon.feed.WallpaperDataSource
import com.ixveren.callscreenzvon.screens.main.MainActivity
import com.ixveren.callscreenzvon.screens.wallpaper_set.WallpaperSetActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FeedTest : AppTest() {

    private fun main() = AppDriver.follow(AppDriver.launch()) as MainActivity

    private fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.container) as CategoriesFragment

    /**
     * A snapshot of the adapter's current paged list, empty while none has been submitted.
     */
    private fun items(rv: RecyclerView): List<Any?> = (rv.adapter as PagedListAdapter<*, *>).currentList?.toList() ?: emptyList()

    private fun loaded(activity: Activity, root: View): List<Any?> {
        val rv = root.findViewById<RecyclerView>(R.id.rv)
        // Both conditions are needed: a list can arrive before any row is laid out, and child
        // lookups would then fail.
        AppDriver.idleUntil { items(rv).isNotEmpty() && rv.childCount > 0 }
        return items(rv)
    }

    /** Switches [main] to the live tab and waits for its category rows. */
    private fun liveRows(main: MainActivity): RecyclerView {
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.item_live
        // The category argument 5 marks the live tab's fragment. Waiting for it, not just for any
        // view, keeps the test from reading the old fragment during the switch.
        AppDriver.idleUntil { shown(main).requireArguments().getInt("category") == 5 && shown(main).view != null }
        loaded(main, shown(main).requireView())
        return shown(main).requireView().findViewById(R.id.rv)
    }

    @Test
    fun eachTabShowsItsFeedUnderItsTitleAndKeepsItsFragment() {
        val main = main()
        val title = main.findViewById<TextView>(R.id.titleView)
        val call = shown(main)
        val calls = loaded(main, call.requireView())
        assertEquals("Call Screen", title.text)
        // Seven call screens make pairs 2, 2, 2, 1; with no ad to show the page has no slot for one.
        assertEquals(listOf(2, 2, 2, 1), calls.map { (it as WallpapersSet?)?.let { set -> listOfNotNull(set.firstWallpaper, set.secondWallpaper, set.thirdWallpaper).size } })
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Each triple holds a bottom-navigation item, the category type its fragment gets and the
        // title the screen must show.
        for ((item, type, name) in listOf(Triple(R.id.item_live, 5, "Live wallpapers"), Triple(R.id.item_3d, 7, "3D wallpapers"), Triple(R.id.item_4k, 6, "4K wallpapers"))) {
            nav.selectedItemId = item
            // !== call waits until the container no longer holds the call-screen fragment.
            AppDriver.idleUntil { shown(main) !== call && shown(main).view != null }
            val rows = loaded(main, shown(main).requireView())
            assertEquals(name, title.text)
            assertEquals(type, shown(main).requireArguments().getInt("category"))
            val first = rows.first() as CategoryWithWallpapers
            // Category rows preview three wallpapers each.
            assertEquals(3, first.wallpapers.size)
        }
        nav.selectedItemId = R.id.item_call
        AppDriver.idleUntil { shown(main).view != null }
        // Going back to the call tab reuses the same fragment instance rather than building a new
        // one.
        assertSame(call, shown(main))
        assertEquals("Call Screen", title.text)
    }

    @Test
    fun categoryTitleAndTapMoreOpenTheCategoryInThrees() {
        val main = main()
        val rv = liveRows(main)
        val row = rv.getChildAt(0)
        row.findViewById<View>(R.id.tvTitle).performClick()
        // The intent from the title tap is taken now, before the tap-more click queues another.
        val byTitle = shadowOf(main).nextStartedActivity
        val strip = row.findViewById<RecyclerView>(R.id.rv)
        AppDriver.idleUntil { strip.childCount > 0 }
        // The last cell of a row's horizontal strip is the tap-more cell, so the test scrolls to
        // it until its holder is bound.
        strip.scrollToPosition(strip.adapter!!.itemCount - 1)
        AppDriver.idleUntil { strip.findViewHolderForAdapterPosition(strip.adapter!!.itemCount - 1) != null }
        strip.findViewHolderForAdapterPosition(strip.adapter!!.itemCount - 1)!!.itemView.performClick()
        val byTapMore = shadowOf(main).nextStartedActivity
        for (intent in listOf(byTitle, byTapMore)) {
            val category = intent.getSerializableExtra("category") as Category
            // Both routes must pass the same Category extra: the first live category, Nature, with
            // type 5.
            assertEquals("Nature" to 5, category.title to category.type)
        }
        val set = AppDriver.start(byTapMore) as WallpaperSetActivity
        assertEquals("Nature", set.findViewById<TextView>(R.id.tvTitle).text)
        val sets = loaded(set, set.window.decorView)
        // filterNotNull drops placeholders, and single() fails unless exactly one set of three
        // came back.
        val only = sets.filterNotNull().single() as WallpapersSet
        assertEquals(listOf("android/live/nature/1.png", "android/live/nature/2.png", "android/live/nature/3.png"),
            listOf(only.firstWallpaper!!.image, only.secondWallpaper!!.image, only.thirdWallpaper!!.image))
    }

    /** Checks that while [rv]'s feed loads a later page the loading row follows its items, and goes after. */
    private fun loadingRowFollowsTheItems(rv: RecyclerView) {
        // The data source behind the current paged list, whose status LiveData drives the loading
        // row.
        val source = (rv.adapter as PagedListAdapter<*, *>).currentList!!.dataSource as WallpaperDataSource
        // Waits for the initial load to finish so its own status updates cannot overwrite the ones
        // posted below.
        AppDriver.idleUntil { source.initialStatus.value == Status.LOADED_ALL }
        val types = { (0 until rv.adapter!!.itemCount).map(rv.adapter!!::getItemViewType) }
        val shown = types()
        // Posting LOADING stands in for the status a later page's load sets.
        source.status.postValue(Status.LOADING)
        AppDriver.idleUntil { source.status.value == Status.LOADING }
        // The adapter adds exactly one item, of view type 0, after the existing items.
        assertEquals(shown + 0, types())
        rv.scrollToPosition(shown.size)
        AppDriver.idleUntil { rv.findViewHolderForAdapterPosition(shown.size) != null }
        assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(shown.size)!!.itemView.findViewById<View>(R.id.progressBar).visibility)
        source.status.postValue(Status.SUCCESS)
        AppDriver.idleUntil { source.status.value == Status.SUCCESS }
        // SUCCESS removes the extra row again.
        assertEquals(shown, types())
    }

    @Test
    fun whileALaterPageLoadsEachListShowsTheLoadingRowAfterItsLastItem() {
        val main = main()
        // The same check runs on the call feed, then on the live category rows, then on a category
        // screen opened from the first live row.
        loaded(main, shown(main).requireView())
        loadingRowFollowsTheItems(shown(main).requireView().findViewById(R.id.rv))
        val rv = liveRows(main)
        loadingRowFollowsTheItems(rv)
        rv.scrollToPosition(0)
        AppDriver.idleUntil { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tvTitle).performClick()
        val set = AppDriver.follow(main)
        loaded(set, set.window.decorView)
        loadingRowFollowsTheItems(set.findViewById(R.id.rv))
    }

    @Test
    fun aRecreatedMainScreenKeepsTheChosenTab() {
        // The main screen is built from the intent the splash started, so recreation sees the same
        // extras.
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(AppDriver.launch()).nextStartedActivity).setup()
        controller.get().findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.item_live
        AppDriver.idleUntil { shown(controller.get()).requireArguments().getInt("category") == 5 }
        // recreate() destroys the activity and rebuilds it from its saved state.
        val main = controller.recreate().get()
        AppDriver.idleUntil { shown(main).view != null }
        assertEquals("Live wallpapers", main.findViewById<TextView>(R.id.titleView).text)
        assertEquals(5, shown(main).requireArguments().getInt("category"))
        assertEquals(R.id.item_live, main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
    }

    @Test
    fun aClosedCategoryScreenEndsItsLoadingThreads() {
        val main = main()
        liveRows(main).getChildAt(0).findViewById<View>(R.id.tvTitle).performClick()
        // Threads alive before the category screen opens. New threads named pool-, the naming of
        // Executors' default thread factory, belong to its loading executor.
        val before = Thread.getAllStackTraces().keys
        val set = Robolectric.buildActivity(WallpaperSetActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        loaded(set.get(), set.get().window.decorView)
        val pool = Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("pool-") }
        assertTrue(pool.isNotEmpty())
        set.pause().stop().destroy()
        // The threads must end within 3000 ms once the screen is destroyed.
        AppDriver.idleUntil(3000) { pool.none { it.isAlive } }
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        // A server that is gone: nothing answers at its address.
        System.setProperty("server.url", AppDriver.startServer().apply { close() }.baseUrl())
        val main = main()
        val view = shown(main).requireView()
        AppDriver.idleUntil { view.findViewById<View>(R.id.llError).visibility == View.VISIBLE }
        assertEquals(View.GONE, view.findViewById<View>(R.id.rlContent).visibility)
        // Points the app back at the live server before retrying.
        System.setProperty("server.url", server.baseUrl())
        view.findViewById<View>(R.id.tvRetry).performClick()
        loaded(main, view)
        // A successful retry hides the error view and shows the content again.
        assertEquals(View.GONE, view.findViewById<View>(R.id.llError).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.rlContent).visibility)
    }
}
