/*
 * Schedules a broadcast to AlarmReceiver that repeats every hour, starting at the next whole hour,
 * and can enable BootReceiver through the package manager. The alarm manager and PendingIntent
 * from the latest scheduling call are kept in the object's fields.
 */
package com.ixveren.callscreenzvon.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import java.util.Calendar

object AlarmScheduler {
    private var REQUEST_CODE = 101
    private var alarmManager: AlarmManager? = null
    private var pendingIntent: PendingIntent? = null

    // Вызовите этот метод для включения boot receiver через PackageManager
    fun enableBootReceiver(context: Context) {
        // The enabled state persists across restarts, and DONT_KILL_APP keeps the running process
        // alive while the state changes.
        val componentName = ComponentName(context, BootReceiver::class.java)
        context.packageManager.setComponentEnabledSetting(
            componentName,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
    }

    fun scheduleHourlyAlarm(context: Context) {
        // Устанавливаем время первого посыла на начало следующего часа
        val calendar = Calendar.getInstance()
        calendar.setTimeInMillis(System.currentTimeMillis())
        // The number of hours since the epoch plus one, multiplied by an hour in milliseconds,
        // gives the next hour boundary in UTC; for example, 10:37 UTC becomes 11:00 UTC.
        calendar.setTimeInMillis((System.currentTimeMillis() / (60 * 60 * 1000) + 1).toInt() * (60 * 60 * 1000L))

        // Создаем PendingIntent для посыла
        val intent = Intent(context, AlarmReceiver::class.java)
        // Because the request code and target are the same each time, repeated calls reuse one
        // PendingIntent, so setRepeating replaces the earlier alarm instead of adding another.
        pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Планируем посыл с интервалом в 1 час
        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP counts in wall-clock time and wakes the device; the system may batch
        // repeating alarms, so delivery times can drift.
        alarmManager!!.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pendingIntent)
    }
}
