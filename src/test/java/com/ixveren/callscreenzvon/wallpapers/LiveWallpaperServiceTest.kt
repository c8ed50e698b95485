/*
 * Checks that the live wallpaper engine draws the stored layers. Two layer images are stored in
 * KeyStorage, and the engine gets a surface backed by a 180 by 320 bitmap. Sampled screen pixels
 * are then compared with pixels decoded from the source images.
 */
package com.ixveren.callscreenzvon.wallpapers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder
import com.ixveren.callscreenzvon.AppTest
import com.ixveren.callscreenzvon.data.models.Wallpaper
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics make drawing and decoding produce real pixels, which the comparisons need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveWallpaperServiceTest : AppTest() {

    /** A home screen surface that draws into a bitmap. */
    private class BitmapHolder(val bitmap: Bitmap) : SurfaceHolder {
        /**
         * Every lock draws straight into the one bitmap and posting does nothing, so the bitmap
         * keeps whatever the engine drew.
         */
        override fun lockCanvas() = Canvas(bitmap)
        override fun lockCanvas(dirty: Rect?) = Canvas(bitmap)
        override fun unlockCanvasAndPost(canvas: Canvas) {}
        override fun getSurfaceFrame() = Rect(0, 0, bitmap.width, bitmap.height)
        override fun getSurface(): Surface? = null
        override fun addCallback(callback: SurfaceHolder.Callback) {}
        override fun removeCallback(callback: SurfaceHolder.Callback) {}
        override fun isCreating() = false
        @Deprecated("") override fun setType(type: Int) {}
        override fun setFixedSize(width: Int, height: Int) {}
        override fun setSizeFromLayout() {}
        override fun setFormat(format: Int) {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
    }

    @Test
    fun the3dLiveWallpaperDrawsTheStoredLayersBackToFront() {
        val layers = listOf("stubs/content/android/3d/abstract/1_back.png", "stubs/content/android/3d/abstract/1_front.png")
        KeyStorage(app).liveWallpaper = Wallpaper().apply { files = ArrayList(layers) }
        val service = Robolectric.buildService(LiveWallpaperService::class.java).create().get()
        val screen = Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888)
        // Drawing must finish within onSurfaceCreated, since the pixels are read right afterwards
        // with no looper idling.
        service.onCreateEngine().onSurfaceCreated(BitmapHolder(screen))
        val (back, front) = layers.map { BitmapFactory.decodeFile(it) }
        // Screen samples sit at twice the source coordinates, so each layer is expected to be
        // drawn at twice its size; the top sample must come from the back layer and the middle one
        // from the front layer.
        assertEquals(back.getPixel(45, 5), screen.getPixel(90, 10))
        assertEquals(front.getPixel(45, 80), screen.getPixel(90, 160))
    }
}
