package com.ixveren.callscreenzvon.data.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ixveren.callscreenzvon.data.models.Wallpaper;

/**
 * The app's settings, kept in SharedPreferences across restarts. The ad flags are read with fixed
 * defaults: native and interstitial ads enabled, neither "active".
 */
public final class KeyStorage {
    private final Context context;
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public KeyStorage(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("key_storage", Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    public boolean isNativeEnabled() {
        return preferences.getBoolean("native_enabled", true);
    }

    public boolean isNativeActive() {
        return preferences.getBoolean("native_active", false);
    }

    public boolean isInterEnabled() {
        return preferences.getBoolean("inter_enabled", true);
    }

    public boolean isInterActive() {
        return preferences.getBoolean("inter_active", false);
    }

    public boolean shouldShowRate() {
        return preferences.getBoolean("rate", true);
    }

    public void setRate(boolean rate) {
        preferences.edit().putBoolean("rate", rate).apply();
    }

    public int getCountSetImages() {
        return preferences.getInt("count_set_images", 0);
    }

    /** Counts one more wallpaper set; the rate dialog reads the count. */
    public void increaseCountSetImages() {
        preferences.edit().putInt("count_set_images", getCountSetImages() + 1).apply();
    }

    /** The chosen call screen, or an empty wallpaper (no file) before one is chosen. */
    public Wallpaper getCallScreen() {
        return readWallpaper("call_screen");
    }

    public void setCallScreen(Wallpaper wallpaper) {
        preferences.edit().putString("call_screen", gson.toJson(wallpaper)).apply();
    }

    /** The wallpaper the live wallpaper service shows: a video file, or layer files for 3D. */
    public Wallpaper getLiveWallpaper() {
        return readWallpaper("live_wallpaper");
    }

    public void setLiveWallpaper(Wallpaper wallpaper) {
        preferences.edit().putString("live_wallpaper", gson.toJson(wallpaper)).apply();
    }

    private Wallpaper readWallpaper(String key) {
        String json = preferences.getString(key, null);
        return json == null ? new Wallpaper() : gson.fromJson(json, Wallpaper.class);
    }
}
