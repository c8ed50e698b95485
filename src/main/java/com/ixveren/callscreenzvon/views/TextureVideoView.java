package com.ixveren.callscreenzvon.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/** A TextureView that plays a looping video file or raw resource with MediaPlayer. */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /** CENTER_CROP scales the video to fill the view, cutting what overflows; DEFAULT stretches it. */
    public enum ScaleType { CENTER_CROP, DEFAULT }

    private interface Source {
        void applyTo(MediaPlayer player) throws IOException;
    }

    private MediaPlayer player;
    private ScaleType scaleType = ScaleType.DEFAULT;
    private boolean prepared;
    private boolean playRequested;
    private int videoWidth;
    private int videoHeight;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateTransform();
    }

    public void setDataSource(String path) {
        open(player -> player.setDataSource(path));
    }

    public void setDataSource(Context context, Uri uri) {
        open(player -> player.setDataSource(context, uri));
    }

    private void open(Source source) {
        stop();
        player = new MediaPlayer();
        player.setLooping(true);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (playRequested) mp.start();
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            updateTransform();
        });
        if (isAvailable()) player.setSurface(new Surface(getSurfaceTexture()));
        try {
            source.applyTo(player);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e("TextureVideoView", "Cannot open the video", e);
        }
    }

    public void play() {
        playRequested = true;
        if (prepared && !player.isPlaying()) player.start();
    }

    public void pause() {
        playRequested = false;
        if (prepared && player.isPlaying()) player.pause();
    }

    public void stop() {
        playRequested = false;
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    private void updateTransform() {
        Matrix matrix = new Matrix();
        int width = getWidth();
        int height = getHeight();
        if (scaleType == ScaleType.CENTER_CROP && videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            float scale = Math.max(width / (float) videoWidth, height / (float) videoHeight);
            matrix.setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f);
        }
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (player != null) player.setSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) player.setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
