/*
 * Tests PreviewActivity for each kind of content. A call screen is stored and a permission screen
 * follows, a 4K image becomes the system wallpaper, and leaving during that set ends without
 * errors. Live videos and 3D layers become the app's live wallpaper, a retried download keeps each
 * layer once, and missing or escaping files show the error view. open() builds the preview intent
 * from a launched main screen, page() finds the shown page, and save() waits for its content and
 * presses save. serving() points the app at a temporary content folder for one block.
 */
package com.ixveren.callscreenzvon.screens.preview

import android.app.WallpaperManager
import android.content.ComponentName
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixveren.callscreenzvon.AppDriver
import com.ixveren.callscreenzvon.AppTest
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.screens.permission.PermissionActivity
import com.ixveren.callscreenzvon.stubs.ContentServer
import com.ixveren.callscreenzvon.wallpapers.LiveWallpaperService
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class PreviewTest : AppTest() {

    @Before
    fun playableVideos() {
        // Every media source reports a 1000 ms duration and no preparation delay, so videos can
        // play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    private fun open(category: Int, list: String, image: String): PreviewActivity {
        val main = AppDriver.follow(AppDriver.launch())
        return AppDriver.start(PreviewActivity.createIntent(main, category, list, image)) as PreviewActivity
    }

    private fun page(activity: PreviewActivity): View {
        // Several PreviewFragment instances can exist; the resumed one is the page on screen.
        AppDriver.idleUntil { activity.supportFragmentManager.fragments.any { it is PreviewFragment && it.isResumed } }
        return activity.supportFragmentManager.fragments.first { it is PreviewFragment && it.isResumed }.requireView()
    }

    /** Waits for the shown page's download and preview, then presses save. */
    private fun save(activity: PreviewActivity): View {
        val page = page(activity)
        AppDriver.idleUntil { page.findViewById<View>(R.id.rlContent).visibility == View.VISIBLE }
        page.findViewById<View>(R.id.ivSave).performClick()
        return page
    }

    private fun liveWallpaperChooserOpened(activity: PreviewActivity) {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
        // The chooser must name the app's own LiveWallpaperService.
        assertEquals(ComponentName(activity, LiveWallpaperService::class.java),
            intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
    }

    @Test
    fun aTappedCallScreenIsPreviewedAtItsPageAndStoredAsTheCallScreen() {
        val main = AppDriver.follow(AppDriver.launch())
        val rv = main.findViewById<RecyclerView>(R.id.rv)
        AppDriver.idleUntil { rv.childCount > 0 }
        // The second cell of the first row is the second call screen, as the stored image below
        // confirms.
        rv.getChildAt(0).findViewById<View>(R.id.rlSecond).performClick()
        val activity = AppDriver.follow(main) as PreviewActivity
        val page = save(activity)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.playerView).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.clCall).visibility)
        val stored = KeyStorage(app).callScreen
        assertEquals("android/call/2.png", stored.image)
        // The stored file must hold exactly the served video's bytes.
        assertTrue(File(stored.file).readBytes().contentEquals(File("stubs/content/android/call/2.mp4").readBytes()))
        assertEquals(PermissionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // This count is what the main screen checks before it offers the rate dialog.
        assertEquals(1, KeyStorage(app).getCountSetImages())
    }

    @Test
    fun a4kImageBecomesTheSystemWallpaper() {
        val activity = open(6, "android/4k/sea.json", "android/4k/sea/2.png")
        val page = page(activity)
        AppDriver.idleUntil {
            page.findViewById<View>(R.id.rlContent).visibility == View.VISIBLE &&
                page.findViewById<ImageView>(R.id.ivPreview).drawable is BitmapDrawable
        }
        // The 4K download is saved under the files folder with _4k added to its name.
        assertTrue(File(activity.filesDir, "android/4k/sea/2_4k.png").exists())
        // The loading view is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, page.findViewById<View>(R.id.llLoading).visibility)
        page.findViewById<View>(R.id.ivSave).performClick()
        val manager = shadowOf(WallpaperManager.getInstance(activity))
        // The WallpaperManager shadow records the bitmap once it is set.
        AppDriver.idleUntil { manager.getBitmap(WallpaperManager.FLAG_SYSTEM) != null }
        AppDriver.idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.wallpaper_set) }
        assertEquals(1, KeyStorage(app).getCountSetImages())
    }

    @Test
    fun leavingWhileA4kImageIsBeingSetEndsQuietly() {
        val errors = mutableListOf<Throwable>()
        // Errors that RxJava cannot deliver go to this handler, so the test can assert that none
        // occurred.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            val main = AppDriver.follow(AppDriver.launch())
            val controller = Robolectric.buildActivity(PreviewActivity::class.java,
                PreviewActivity.createIntent(main, 6, "android/4k/sea.json", "android/4k/sea/2.png")).setup()
            val page = page(controller.get())
            AppDriver.idleUntil { page.findViewById<ImageView>(R.id.ivPreview).drawable is BitmapDrawable }
            page.findViewById<View>(R.id.ivSave).performClick()
            // The bitmap is set in the background; its result waits for the main thread, which the user leaves first.
            val manager = shadowOf(WallpaperManager.getInstance(app))
            val end = System.currentTimeMillis() + 15000
            // Polls for up to 15 s without idling the main looper, so the result of the background
            // set stays queued.
            while (manager.getBitmap(WallpaperManager.FLAG_SYSTEM) == null && System.currentTimeMillis() < end) Thread.sleep(20)
            // The activity is destroyed while that result is still waiting.
            controller.pause().stop().destroy()
            AppDriver.idleUntil { true }
            assertEquals(emptyList<Throwable>(), errors)
            // The count stays 0 because the result never reached the screen.
            assertEquals(0, KeyStorage(app).getCountSetImages())
        } finally {
            // Resetting keeps the handler from leaking into later tests.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun aLiveVideoIsSetAsTheAppsLiveWallpaper() {
        val activity = open(5, "android/live/space.json", "android/live/space/3.png")
        val page = save(activity)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.playerView).visibility)
        liveWallpaperChooserOpened(activity)
        val stored = KeyStorage(app).liveWallpaper
        assertEquals("android/live/space/3.png", stored.image)
        assertTrue(File(stored.file).exists())
    }

    @Test
    fun a3dWallpaperShowsItsLayersAndIsSetAsTheAppsLiveWallpaper() {
        val activity = open(7, "android/3d/cities.json", "android/3d/cities/1.png")
        val page = save(activity)
        // A 3D wallpaper is previewed in its glwp view.
        assertNotNull(page.findViewById<View>(R.id.glwp))
        liveWallpaperChooserOpened(activity)
        val layers = KeyStorage(app).liveWallpaper.files
        // The layers are stored as paths under the files folder, back first and front second.
        assertEquals(listOf("android/3d/cities/1_back.png", "android/3d/cities/1_front.png").map { File(activity.filesDir, it).path }, layers)
        assertTrue(layers.all { File(it).exists() })
    }

    /** A content folder of its own with the list `android/list.json`, served as the app's server while [block] runs. */
    private fun serving(list: String, block: (Path) -> Unit) {
        val dir = Files.createTempDirectory("content")
        Files.createDirectories(dir.resolve("android"))
        Files.write(dir.resolve("android/list.json"), list.toByteArray())
        ContentServer(dir, 0).use { own ->
            System.setProperty("server.url", own.baseUrl())
            block(dir)
        }
    }

    @Test
    fun aRetried3dWallpaperKeepsEachOfItsLayersOnce() {
        // One 3D entry with two layers, of which only the back one exists at first, so the first
        // download fails and shows the error view.
        serving("[{\"preview_image\":\"a.png\",\"layers\":[\"android/back.png\",\"android/front.png\"]}]") { dir ->
            Files.copy(Paths.get("stubs/content/android/3d/cities/1_back.png"), dir.resolve("android/back.png"))
            val activity = open(7, "android/list.json", "a.png")
            val page = page(activity)
            AppDriver.idleUntil { page.findViewById<View>(R.id.llError).visibility == View.VISIBLE }
            Files.copy(Paths.get("stubs/content/android/3d/cities/1_front.png"), dir.resolve("android/front.png"))
            // The retry runs once the front layer is present.
            page.findViewById<View>(R.id.btn_download).performClick()
            save(activity)
            // Each layer is listed once even though the back layer was already fetched in the
            // failed attempt.
            assertEquals(listOf("android/back.png", "android/front.png").map { File(activity.filesDir, it).path },
                KeyStorage(app).liveWallpaper.files)
        }
    }

    @Test
    fun aMissingFileOrANameLeavingTheFilesFolderShowsTheErrorView() {
        // Entry a points at a file that does not exist. Entry b's ref climbs out of the folder
        // with ../.
        serving("[{\"preview_image\":\"a.png\",\"ref\":\"android/missing.mp4\"},{\"preview_image\":\"b.png\",\"ref\":\"../outside.mp4\"}]") {
            for (image in listOf("a.png", "b.png")) {
                val activity = open(5, "android/list.json", image)
                // A file that exists outside the files folder is still refused.
                File(activity.filesDir.parentFile, "outside.mp4").writeText("x")
                val page = page(activity)
                AppDriver.idleUntil { page.findViewById<View>(R.id.llError).visibility == View.VISIBLE }
                // On error the content stays INVISIBLE.
                assertEquals(View.INVISIBLE, page.findViewById<View>(R.id.rlContent).visibility)
            }
        }
    }
}
