package com.ixveren.callscreenzvon

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.ads.AdRequest
import com.ixveren.callscreenzvon.stubs.ContentServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Plays Android's part for the tests and the start command: starts activities, idles, screenshots. */
object AppDriver {

    /** Starts the content stand-in and points the app's server setting at it. */
    fun startServer(): ContentServer = ContentServer.start().also { System.setProperty("server.url", it.baseUrl()) }

    /** Runs the main looper (and lets worker threads answer) until the condition holds. */
    fun idleUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** Starts the activity an intent names, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Starts the launcher activity from the manifest's launcher intent. */
    fun launch(): Activity {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        return start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    /** Follows the activity that [from] started last. */
    fun follow(from: Activity): Activity = start(shadowOf(from).nextStartedActivity)

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** A test run on the app under Robolectric, with the content stand-in serving and ads unfilled. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ContentServer
    val app: Delegate get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        server = AppDriver.startServer()
        AdRequest.setFill(false)
        AdRequest.REQUESTED.clear()
    }

    @After
    fun stopServer() {
        server.close()
    }
}
