package com.ixveren.callscreenzvon.host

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
        AppDriver.startServer().use {
            val main = AppDriver.follow(AppDriver.launch())
            AppDriver.idleUntil { (main.findViewById<RecyclerView>(R.id.rv)?.childCount ?: 0) > 0 }
            Thread.sleep(500)
            AppDriver.idleUntil { true }
            AppDriver.screenshot(main, File("target/start.png"))
            println("Reached ${main.javaClass.simpleName}; screenshot in target/start.png")
        }
    }
}
