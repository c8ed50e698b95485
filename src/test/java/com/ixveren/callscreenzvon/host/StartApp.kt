/*
 * Runs the app once against the content server with native graphics. It waits until the first feed
 * row has drawn its second image, then saves a screenshot and prints which screen it reached. It
 * asserts nothing; its output is the picture.
 */
package com.ixveren.callscreenzvon.host

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixveren.callscreenzvon.AppDriver
import com.ixveren.callscreenzvon.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's host part: the content stand-in serves, the launcher activity starts as
 * Android would, and the screen it reaches is written to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // use() stops the server even if a step throws.
        AppDriver.startServer().use {
            val main = AppDriver.follow(AppDriver.launch())
            val rv = main.findViewById<RecyclerView>(R.id.rv)
            // Waiting for the second cell's drawable keeps the screenshot from catching the row
            // before its image has loaded.
            AppDriver.idleUntil { rv.childCount > 0 && rv.getChildAt(0).findViewById<ImageView>(R.id.rivSecond).drawable != null }
            AppDriver.screenshot(main, File("target/start.png"))
            println("Reached ${main.javaClass.simpleName}; screenshot in target/start.png")
        }
    }
}
