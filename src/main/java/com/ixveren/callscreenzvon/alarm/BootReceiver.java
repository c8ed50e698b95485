package com.ixveren.callscreenzvon.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // A reboot clears scheduled alarms, so the hourly schedule is set again once boot completes.
    if(Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
      AlarmScheduler.INSTANCE.scheduleHourlyAlarm(context);
    }

  }
}
