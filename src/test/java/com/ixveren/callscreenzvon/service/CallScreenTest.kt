/*
 * Checks the call screen end to end. A ringing phone-state broadcast, then a dialer-style call
 * notification, make MainNotificationListenerService add an overlay, which is read back from the
 * shadow window manager. Taps on that overlay or in CallScreenActivity must send the
 * notification's own action PendingIntents, which are read back as recorded broadcasts. Each test
 * first sets what it needs: notification access and overlay permission in Settings,
 * READ_PHONE_STATE on the application shadow, and a call-screen video stored in KeyStorage.
 */
package com.ixveren.callscreenzvon.service

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManagerImpl
import com.ixveren.callscreenzvon.AppDriver
import com.ixveren.callscreenzvon.AppTest
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.data.models.Wallpaper
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.screens.call_screen.CallScreenActivity
import com.ixveren.callscreenzvon.screens.permission.PermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.io.File

class CallScreenTest : AppTest() {

    @Before
    fun playableVideos() {
        // Any source reports a 1000 ms video that is ready with no delay, so the overlay's player
        // can prepare the text file that storeCallScreen writes instead of failing on an unknown
        // source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    private fun grantListenerAndOverlay() {
        // Notification access is granted the way Android records it: the listener's flattened
        // component name in this secure setting.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, MainNotificationListenerService::class.java).flattenToString())
        ShadowSettings.setCanDrawOverlays(true)
    }

    private fun storeCallScreen(): Wallpaper {
        val video = File(app.filesDir, "call.mp4").apply { writeText("video") }
        val wallpaper = Wallpaper().apply { file = video.path }
        KeyStorage(app).callScreen = wallpaper
        return wallpaper
    }

    /** Everything a call screen needs: the permissions and a stored video. */
    private fun readyForCalls(): Wallpaper {
        grantListenerAndOverlay()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        return storeCallScreen()
    }

    /** The dialer's call notification with the given actions (reject first, then accept, while ringing). */
    private fun dialerNotification(vararg names: String): StatusBarNotification {
        val actions = names.map {
            // Each action broadcasts an intent named after its button, so fired() can tell which
            // button was pressed; the intents differ by action, so each name gets its own
            // PendingIntent despite request code 0.
            Notification.Action.Builder(null, it, PendingIntent.getBroadcast(app, 0, Intent(it), PendingIntent.FLAG_IMMUTABLE)).build()
        }
        val notification = Notification.Builder(app, "calls").setSmallIcon(R.drawable.ic_phone).setActions(*actions.toTypedArray()).build()
        return StatusBarNotification("com.android.dialer", "com.android.dialer", 1, null, 0, 0, 0, notification, Process.myUserHandle(), 0)
    }

    private fun ringingService(
        service: MainNotificationListenerService = Robolectric.buildService(MainNotificationListenerService::class.java).create().get(),
        vararg actions: String = arrayOf("dialer.REJECT", "dialer.ACCEPT")
    ): MainNotificationListenerService {
        // The ringing state is broadcast before the notification is posted; since the actions are
        // varargs after a defaulted service, a caller with its own actions must pass the service
        // too.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING))
        AppDriver.idleUntil { true }
        service.onNotificationPosted(dialerNotification(*actions))
        return service
    }

    private fun overlays(service: MainNotificationListenerService) =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE) as WindowManagerImpl).views

    /**
     * The dialer. prefix leaves out the phone-state broadcasts, so what stays are the action
     * PendingIntents sent so far, in order.
     */
    private fun fired() = shadowOf(app).broadcastIntents.map { it.action }.filter { it!!.startsWith("dialer.") }

    @Test
    fun ringingShowsTheOverlayWithTheVideoAndAcceptFiresTheDialersAccept() {
        readyForCalls()
        val service = ringingService()
        val overlay = overlays(service).single()
        assertEquals(View.VISIBLE, overlay.findViewById<View>(R.id.tVideoView).visibility)
        overlay.findViewById<View>(R.id.ivAccept).performClick()
        // Only accept is sent, though reject comes first in the notification.
        assertEquals(listOf("dialer.ACCEPT"), fired())
        assertTrue(overlays(service).isEmpty())
    }

    @Test
    fun theOverlayGoesWhenTheCallerHungUpBeforeTheTap() {
        readyForCalls()
        val service = ringingService()
        // An equal intent with the same request code gives back the accept action's PendingIntent,
        // so cancelling it stands for a call that ended before the tap.
        PendingIntent.getBroadcast(app, 0, Intent("dialer.ACCEPT"), PendingIntent.FLAG_IMMUTABLE).cancel()
        overlays(service).single().findViewById<View>(R.id.ivAccept).performClick()
        // Nothing is sent, yet the overlay still closes.
        assertTrue(fired().isEmpty())
        assertTrue(overlays(service).isEmpty())
    }

    @Test
    fun aSecondCallGetsItsOwnActionsAndEachOverlaysVideoStopsWithIt() {
        readyForCalls()
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        val service = ringingService()
        overlays(service).single().findViewById<View>(R.id.ivAccept).performClick()
        // Answered: the dialer swaps in its ongoing-call notification, then removes it when the call ends.
        val ongoing = dialerNotification("dialer.HANG_UP", "dialer.SPEAKER")
        service.onNotificationPosted(ongoing)
        service.onNotificationRemoved(ongoing)
        Thread.sleep(2100) // past the service's 2 s guard after an action
        // Other action names show that the second overlay sends the second call's actions, not the
        // first call's.
        ringingService(service, "dialer.DECLINE_2", "dialer.ANSWER_2")
        overlays(service).single().findViewById<View>(R.id.ivReject).performClick()
        assertEquals(listOf("dialer.ACCEPT", "dialer.DECLINE_2"), fired())
        // Both created players ended, so each overlay released its own video when it closed.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.map { it.state })
    }

    @Test
    fun theCallScreenActivitysRejectSendsTheCommandThatFiresTheDialersReject() {
        val wallpaper = readyForCalls()
        val service = ringingService()
        val overlay = overlays(service).single()
        val activity = AppDriver.start(CallScreenActivity.getCallScreenIntent(app, wallpaper))
        activity.findViewById<View>(R.id.ivReject).performClick()
        // The reject reaches the dialer only after the command passes from the activity to the
        // service, so the test waits for it.
        AppDriver.idleUntil { fired().isNotEmpty() }
        assertEquals(listOf("dialer.REJECT"), fired())
        assertTrue(overlay !in overlays(service))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nothingShowsWithoutThePermissions() {
        storeCallScreen()
        // The video is stored but nothing is granted, so no overlay may appear.
        val service = ringingService()
        assertTrue(overlays(service).isEmpty())
    }

    @Test
    fun thePermissionScreenListsWhatIsMissingAndClosesOnceAllIsGranted() {
        storeCallScreen()
        val main = AppDriver.follow(AppDriver.launch())
        main.findViewById<View>(R.id.btnPermission).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        val controller = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // The buttons still visible, in a fixed order, are the permissions the screen still asks
        // for.
        val missing = { listOf(R.id.btnListener, R.id.btnOverlay, R.id.btnPhone).filter { controller.get().findViewById<View>(it).visibility == View.VISIBLE } }
        assertEquals(listOf(R.id.btnListener, R.id.btnOverlay, R.id.btnPhone), missing())
        grantListenerAndOverlay()
        // Pausing and resuming lets the screen check again, as it would after coming back from the
        // system settings.
        controller.pause().resume()
        assertEquals(listOf(R.id.btnPhone), missing())
        controller.get().findViewById<View>(R.id.btnPhone).performClick()
        // Robolectric grants nothing on the click, so the test makes the grant here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        controller.pause().resume()
        assertTrue(controller.get().isFinishing)
        assertEquals(MainNotificationListenerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
