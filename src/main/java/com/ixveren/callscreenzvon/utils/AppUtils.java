/*
 * Static helpers built on a Context: permission and overlay checks, image and raw-video sources,
 * starting the notification listener service, and switching three views by a loading Status.
 * Remote images are loaded through Glide from serverUrl() plus a relative path, and local images
 * from a file path. None of the helpers keeps state, and every method is static although INSTANCE
 * exists.
 */
package com.ixveren.callscreenzvon.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixveren.callscreenzvon.data.models.Status;
import com.ixveren.callscreenzvon.data.repository.KeyStorage;
import com.ixveren.callscreenzvon.service.MainNotificationListenerService;
import com.ixveren.callscreenzvon.views.TextureVideoView;

import java.io.File;

/**
 * Helper object with wrappers providing trivial utilities based on application context
 */
public final class AppUtils {
    public static final AppUtils INSTANCE = new AppUtils();

    private AppUtils() {}

    /** The content server's base address; the system property "server.url" points it elsewhere. */
    public static String serverUrl() {
        return System.getProperty("server.url", "http://203.0.113.10/");
    }

    public static boolean canDrawOverlays(Context context) {
        // Below Android O, overlay drawing is reported as allowed without a check. From O on, the
        // M test always holds, so the result is Settings.canDrawOverlays. For example, API 25
        // returns true and API 26 returns the setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            return false;
        }

        return true;
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        return hasPermissions(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasPermissions(Context context, String... permissionsId) {
        boolean permissions = true;

        for (String permission : permissionsId) {
            // Every permission must be granted, so one failure makes the result false. An empty id
            // list returns true.
            permissions = permissions && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }

        return permissions;
    }

    public static void setRawVideoSource(TextureVideoView videoPlayer, String name) {
        Context context = videoPlayer.getContext();
        String packageTitle = context.getPackageName();
        videoPlayer.setScaleType(TextureVideoView.ScaleType.DEFAULT);
        Uri path = Uri.parse("android.resource://" + packageTitle + "/raw/" + name);
        videoPlayer.setDataSource(context, path);
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        // The setting lists the enabled listeners in one string, or is null when none is set. A
        // plain substring test on the package name decides the result.
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();
        if (enabledListeners != null) {
            if (enabledListeners.contains(packageName)) {
                return true;
            }
        }

        return false;
    }

    public static void loadRemoteImage(ImageView imageView, String url) {
        // url is appended to the server base, so it must be a path relative to that base.
        String requestPath = serverUrl() + url;
        Glide.with(imageView.getContext()).load(requestPath).into(imageView);
    }

    public static void loadLocalImage(ImageView imageView, String fileName) {
        // fileName is read as a path on the device's filesystem, not as a path on the content
        // server.
        Glide.with(imageView.getContext()).load(new File(fileName)).into(imageView);
    }

    public static void startNotificationService(Context context, KeyStorage keyStorage) {
        // Nothing is started unless canShowCallScreen agrees for this context and storage.
        if (MainNotificationListenerService.Companion.canShowCallScreen(context, keyStorage)) {
            Intent serviceIntent = new Intent(context, MainNotificationListenerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, a service started this way must call startForeground soon after it
                // starts, or the system raises an error.
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }

    }

    public static void updateStatusViews(final Status status, View content, View loading, View retry) {
        // All four Status constants have cases, so the default branch changes no view. A null
        // status throws NullPointerException at the switch.
        switch (status) {
            case ERROR:
                content.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                retry.setVisibility(View.VISIBLE);
                return;
            case LOADING:
                content.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                break;
            default:
                return;
            case SUCCESS:
            case LOADED_ALL:
                content.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
        }

        // Reached only by LOADING, SUCCESS and LOADED_ALL, because ERROR and default return
        // earlier. So ERROR is the only status that leaves retry visible.
        retry.setVisibility(View.GONE);
    }
}
