package com.ixveren.callscreenzvon.wallpapers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.media.MediaPlayer
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import org.kodein.di.DIAware
import org.kodein.di.android.di
import org.kodein.di.generic.instance
import java.io.File

/**
 * The app's live wallpaper: plays the stored video (live wallpapers) or draws the stored layer
 * files (3D), shifting each nearer layer further as the home screen scrolls.
 */
class LiveWallpaperService : WallpaperService(), DIAware {
    override val di by di()

    private val keyStorage: KeyStorage by instance()

    override fun onCreateEngine(): Engine = LiveEngine()

    inner class LiveEngine : Engine() {
        private var player: MediaPlayer? = null
        private var layers: List<Bitmap> = emptyList()
        private var offset = 0.5f

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            val wallpaper = keyStorage.liveWallpaper
            if (wallpaper.files.isNotEmpty()) {
                layers = wallpaper.files.mapNotNull { BitmapFactory.decodeFile(it) }
                draw(holder)
            } else if (File(wallpaper.file).exists()) {
                player = MediaPlayer().apply {
                    setSurface(holder.surface)
                    setDataSource(wallpaper.file)
                    isLooping = true
                    setVolume(0f, 0f)
                    setOnPreparedListener { it.start() }
                    prepareAsync()
                }
            }
        }

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xStep: Float, yStep: Float, xPixels: Int, yPixels: Int) {
            offset = xOffset
            draw(surfaceHolder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            val player = player ?: return
            if (visible) player.start() else if (player.isPlaying) player.pause()
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            player?.release()
            player = null
            super.onSurfaceDestroyed(holder)
        }

        private fun draw(holder: SurfaceHolder) {
            if (layers.isEmpty()) return
            val canvas = holder.lockCanvas() ?: return
            try {
                val margin = canvas.width * 0.1f
                layers.forEachIndexed { depth, layer ->
                    val shift = (0.5f - offset) * margin * (depth + 1) / layers.size
                    canvas.drawBitmap(layer, null, RectF(shift - margin, 0f, canvas.width + margin + shift, canvas.height.toFloat()), null)
                }
            } finally {
                holder.unlockCanvasAndPost(canvas)
            }
        }
    }
}
