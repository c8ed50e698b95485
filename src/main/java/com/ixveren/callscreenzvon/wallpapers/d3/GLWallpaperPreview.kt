package com.ixveren.callscreenzvon.wallpapers.d3

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES10
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.util.AttributeSet
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** Shows the layer files of a 3D wallpaper stacked, the first at the back. */
class GLWallpaperPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    GLSurfaceView(context, attrs) {

    private val renderer = LayerRenderer()

    init {
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setLayers(layers: Array<String>) {
        queueEvent { renderer.layers = layers }
        requestRender()
    }

    fun resumePreview() = onResume()

    fun pausePreview() = onPause()

    private class LayerRenderer : Renderer {
        var layers: Array<String> = emptyArray()
            set(value) {
                field = value
                textures = null
            }
        private var textures: IntArray? = null
        private val square = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        private val texture = floatBuffer(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)

        override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
            textures = null
            GLES10.glEnable(GLES10.GL_TEXTURE_2D)
            GLES10.glEnable(GLES10.GL_BLEND)
            GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA)
        }

        override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
            GLES10.glViewport(0, 0, width, height)
        }

        override fun onDrawFrame(gl: GL10) {
            GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT)
            val ids = textures ?: loadTextures().also { textures = it }
            GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY)
            GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY)
            GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, square)
            GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texture)
            for (id in ids) {
                GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, id)
                GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4)
            }
        }

        private fun loadTextures(): IntArray {
            val ids = IntArray(layers.size)
            GLES10.glGenTextures(ids.size, ids, 0)
            layers.forEachIndexed { i, path ->
                val bitmap = BitmapFactory.decodeFile(path) ?: return@forEachIndexed
                GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, ids[i])
                GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR.toFloat())
                GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR.toFloat())
                GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0)
                bitmap.recycle()
            }
            return ids
        }

        private fun floatBuffer(vararg values: Float): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(values).apply { position(0) }
    }
}
