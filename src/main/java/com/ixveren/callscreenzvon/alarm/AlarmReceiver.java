/*
 * Shows a tappable notification that opens SplashActivity when an alarm broadcast arrives during
 * certain hours. onReceive reads the current local hour and calls the shared Companion. The
 * Companion builds a custom-layout notification, creates its channel on Android 8.0 and later, and
 * posts it.
 */
package com.ixveren.callscreenzvon.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.ixveren.callscreenzvon.R;
import com.ixveren.callscreenzvon.screens.splash.SplashActivity;

import java.util.Arrays;
import java.util.Calendar;

public final class AlarmReceiver extends BroadcastReceiver {
  public static final AlarmReceiver.Companion Companion = new AlarmReceiver.Companion();

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("AlarmReceiver", "onReceive");
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    // The notification is only shown at these hours of the day
    if(Arrays.asList(8, 11, 14, 17, 20).contains(hour)) {
      Companion.showNotification(context);
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public final void showNotification(Context context) {
      // Flags: NEW_TASK | CLEAR_TOP | CLEAR_TASK on the intent, FLAG_UPDATE_CURRENT on the PendingIntent
      PendingIntent pendingIntent = PendingIntent.getActivities(context, 0, new Intent[]{(new Intent(context, SplashActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)}, PendingIntent.FLAG_UPDATE_CURRENT);
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.item_notification);
      // The llRoot click and the content intent launch the same PendingIntent. Tapping either the
      // custom view or the notification body therefore opens the splash screen in a cleared task.
      views.setOnClickPendingIntent(R.id.llRoot, pendingIntent);
      NotificationCompat.Builder builder = (new NotificationCompat.Builder(context, "WallpaperChannel")).setSmallIcon(R.drawable.ic_wallpaper).setContent(views).setContentIntent(pendingIntent).setAutoCancel(true);
      NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        String channelName = context.getString(R.string.n_channel_name);
        String channelDescription = context.getString(R.string.n_channel_description);
        // The channel id must match the one given to the builder. Re-creating an existing channel
        // is allowed, so this can run on every notification.
        NotificationChannel channel = new NotificationChannel("WallpaperChannel", channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelDescription);
        if(notificationManager != null) {
          notificationManager.createNotificationChannel(channel);
        }
      }

      // The fixed id 3 makes each new notification replace the previous one instead of stacking.
      notificationManager.notify(3, builder.build());
    }
  }
}
