/*
 * Drives the app end to end under Robolectric: the splash hand-off to the main screen, settings
 * with the privacy page and the rate dialog, the leave confirmation, the return from the
 * background, the hourly reminder alarm and its rescheduling at boot. Each test starts from the
 * state that AppTest prepares. AppDriver launches activities, follows the intents they start and
 * idles the looper until a condition holds. The two private helpers read what the app scheduled or
 * started through Robolectric shadows.
 */
package com.ixveren.callscreenzvon

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.ixveren.callscreenzvon.alarm.AlarmReceiver
import com.ixveren.callscreenzvon.alarm.BootReceiver
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.screens.bye.ByeActivity
import com.ixveren.callscreenzvon.screens.leave.LeaveActivity
import com.ixveren.callscreenzvon.screens.main.MainActivity
import com.ixveren.callscreenzvon.screens.privacy.PrivacyActivity
import com.ixveren.callscreenzvon.screens.reopen.ReopenActivity
import com.ixveren.callscreenzvon.screens.sett.SettingsActivity
import com.ixveren.callscreenzvon.screens.splash.SplashActivity
import com.ixveren.callscreenzvon.ui.dialogs.RateDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

class AppFlowTest : AppTest() {

    /**
     * Every alarm set on the app's AlarmManager. The tests expect exactly one after launch or
     * after boot.
     */
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * Pops the next intent that from started, so a second call returns the one after it. It is
     * null when nothing was started.
     */
    private fun started(from: Activity) = shadowOf(from).nextStartedActivity?.component?.className

    @Test
    fun launchOpensTheMainScreenWithTheHourlyAlarmAndTheBootReceiver() {
        val splash = AppDriver.launch()
        // The splash must already be finishing when it hands off to the main screen.
        assertTrue(splash is SplashActivity && splash.isFinishing)
        assertTrue(AppDriver.follow(splash) is MainActivity)
        // single() fails if the alarm was set twice or not at all.
        val alarm = alarms().single()
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval)
        // The alarm's PendingIntent must be aimed at AlarmReceiver, which posts the reminder.
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // The boot receiver has to be enabled at launch, or the alarm would not come back after a
        // restart.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, BootReceiver::class.java)))
    }

    @Test
    fun settingsOpenThePrivacyPageAndTheRateDialog() {
        val main = AppDriver.follow(AppDriver.launch()) as MainActivity
        main.openSettings(main.findViewById(R.id.titleView))
        val settings = AppDriver.follow(main) as SettingsActivity
        settings.findViewById<View>(R.id.tvPrivacy).performClick()
        val privacy = AppDriver.follow(settings) as PrivacyActivity
        assertEquals("Privacy policy", privacy.findViewById<TextView>(R.id.tvTitle).text)
        assertTrue(shadowOf(privacy.findViewById<WebView>(R.id.webView)).lastLoadedUrl.startsWith("https://"))
        settings.findViewById<View>(R.id.tvRate).performClick()
        // The dialog is added through the fragment manager in a later pass, so the test idles
        // until its view exists before clicking into it.
        AppDriver.idleUntil { settings.supportFragmentManager.findFragmentByTag(RateDialogFragment.TAG)?.view != null }
        val dialog = settings.supportFragmentManager.findFragmentByTag(RateDialogFragment.TAG) as RateDialogFragment
        dialog.requireView().findViewById<View>(R.id.rateButton).performClick()
        // The rate button opens the store page for this package.
        assertEquals("market://details?id=com.ixveren.callscreenzvon", shadowOf(settings).nextStartedActivity.dataString)
        // The dialog removes itself after sending the user to the store.
        AppDriver.idleUntil { settings.supportFragmentManager.findFragmentByTag(RateDialogFragment.TAG) == null }
    }

    @Test
    fun theRateDialogShowsOnceAfterAWallpaperWasSet() {
        // One wallpaper counted as set is what makes the main screen offer the rate dialog.
        KeyStorage(app).increaseCountSetImages()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppDriver.idleUntil { controller.get().supportFragmentManager.findFragmentByTag(RateDialogFragment.TAG) != null }
        (controller.get().supportFragmentManager.findFragmentByTag(RateDialogFragment.TAG) as RateDialogFragment).dismiss()
        // A pause and resume runs the main screen's check again, and the dialog must not come back
        // once it has been dismissed.
        controller.pause().resume()
        // A condition that is always true just drains the pending work once.
        AppDriver.idleUntil { true }
        assertNull(controller.get().supportFragmentManager.findFragmentByTag(RateDialogFragment.TAG))
    }

    /**
     * Presses back on the main screen, which must start LeaveActivity for a result with request
     * code 101. It then clicks button there and hands the leave screen's result code back to the
     * main screen without a data intent. It returns the main screen so the caller can check
     * whether it closed.
     */
    private fun leave(button: Int): MainActivity {
        val main = AppDriver.follow(AppDriver.launch()) as MainActivity
        main.onBackPressed()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(101, request.requestCode)
        assertEquals(LeaveActivity::class.java.name, started(main))
        val leave = AppDriver.start(request.intent) as LeaveActivity
        leave.findViewById<View>(button).performClick()
        assertTrue(leave.isFinishing)
        shadowOf(main).receiveResult(request.intent, shadowOf(leave).resultCode, null)
        return main
    }

    @Test
    fun confirmingTheLeaveScreenSaysGoodbyeAndClosesTheApp() {
        val main = leave(R.id.btnLeave)
        assertTrue(main.isFinishing)
        val bye = AppDriver.follow(main) as ByeActivity
        // The goodbye screen closes itself later, so the test idles until it finishes.
        AppDriver.idleUntil { bye.isFinishing }
    }

    @Test
    fun cancellingTheLeaveScreenStays() {
        val main = leave(R.id.btnStay)
        assertFalse(main.isFinishing)
        // Staying starts no further screen.
        assertNull(started(main))
    }

    @Test
    fun comingBackFromTheBackgroundOpensTheReopenScreenWhichClosesWithoutAnAd() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(started(controller.get()))
        // Stopping the only activity puts the app in the background as Delegate tracks it.
        controller.pause().stop()
        assertTrue(Delegate.isInBackground())
        // Coming back to the foreground after that stop must start ReopenActivity.
        controller.restart().start().resume()
        val reopen = shadowOf(controller.get()).nextStartedActivity
        assertEquals(ReopenActivity::class.java.name, reopen.component!!.className)
        val activity = AppDriver.start(reopen)
        // With no ad filled, the reopen screen finishes by itself.
        AppDriver.idleUntil { activity.isFinishing }
    }

    /** Fires the alarm with the clock's zone set so that it is now [hour] o'clock there. */
    private fun alarmAt(hour: Int) {
        // Hours since the epoch, modulo 24, give the current UTC hour.
        val utcHour = (System.currentTimeMillis() / 3_600_000 % 24).toInt()
        // Picks an offset between -12 and 11 that turns the UTC hour into hour. For example, with
        // hour 8 and a UTC hour of 20: floorMod(0, 24) - 12 = -12, and 20 - 12 = 8. With hour 9
        // and a UTC hour of 3: floorMod(18, 24) - 12 = 6.
        val offset = Math.floorMod(hour - utcHour + 12, 24) - 12
        val zone = TimeZone.getDefault()
        // %+03d always writes a sign and two digits, so an offset of 6 gives GMT+06:00 and -12
        // gives GMT-12:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)))
        try {
            AlarmReceiver().onReceive(app, Intent(app, AlarmReceiver::class.java))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun theReminderIsPostedAtEightNotAtNineAndOpensTheLauncher() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        alarmAt(9)
        // The reminder is posted under id 3, and nothing is there when the alarm fires at nine.
        assertNull(notifications.getNotification(3))
        alarmAt(8)
        val tap = shadowOf(notifications.getNotification(3).contentIntent)
        assertTrue(tap.isActivityIntent)
        // Tapping the reminder launches SplashActivity, the normal entry point.
        assertTrue(AppDriver.start(tap.savedIntent) is SplashActivity)
    }

    @Test
    fun bootCompletedSchedulesTheAlarmAgain() {
        // A fresh app that was never launched has no alarm until boot.
        assertTrue(alarms().isEmpty())
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms().single().interval)
    }
}
