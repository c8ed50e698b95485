/*
 * When the device finishes booting, asks AlarmScheduler to schedule the alarm again; any other
 * broadcast action is ignored.
 */
package com.ixveren.callscreenzvon.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      AlarmScheduler.INSTANCE.scheduleHourlyAlarm(context);
    }

  }
}
