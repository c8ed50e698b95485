/*
 * Watches notifications from the system dialer packages and, while the phone is ringing, covers
 * the incoming-call screen. From Android O it draws a full-screen overlay that plays the chosen
 * call-screen video; on older versions it launches CallScreenActivity instead. The dialer's reject
 * and accept actions are stored and fired later, either from the overlay buttons or from a
 * "command" broadcast. The awaitingActions flag and pendingNotification make sure one dialer
 * notification is read per ring; any later one is held until PhoneStateReceiver sees the next
 * RINGING state. The service keeps itself in the foreground with an ongoing notification.
 */
package com.ixveren.callscreenzvon.service

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.data.models.Wallpaper
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.screens.call_screen.CallScreenActivity
import com.ixveren.callscreenzvon.utils.AppUtils
import com.ixveren.callscreenzvon.views.TextureVideoView
import org.kodein.di.DIAware
import org.kodein.di.android.di
import org.kodein.di.generic.instance
import java.io.File

class MainNotificationListenerService : NotificationListenerService(), DIAware {
    override val di by di()

    /**
     * Injected lazily through Kodein; its callScreen supplies both the background image and the
     * video file path.
     */
    private val keyStorage: KeyStorage by instance()

    private lateinit var windowManager: WindowManager
    /**
     * Non-null only while the overlay is attached to the window manager, so both dismissView and
     * showCallScreen remove it before replacing or clearing it.
     */
    private var layoutView: View? = null
    private var videoView: TextureVideoView? = null

    private var rejectIntent: PendingIntent? = null
    private var acceptIntent: PendingIntent? = null
    /**
     * Wall-clock milliseconds of the last accept or reject; starting at 0 means the first ring
     * always passes the two-second check.
     */
    private var lastActionTime: Long = 0
    private lateinit var phoneStateReceiver: PhoneStateReceiver
    // Call notification held back until the phone starts ringing
    private var pendingNotification: StatusBarNotification? = null
    /**
     * While true, the next dialer notification is read and consumed; it starts true so the first
     * call after creation is handled without waiting for a ring broadcast.
     */
    private var awaitingActions = true

    inner class PhoneStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)

            // Idle and off-hook states are ignored, so a held notification stays held until a
            // later ring.
            if (state == TelephonyManager.EXTRA_STATE_RINGING) {
                Log.d(TAG, "ring")
                awaitingActions = true
                // The flag was just set to true, so this replay reads the held notification, and
                // that path clears pendingNotification.
                pendingNotification?.run {
                    onNotificationPosted(this)
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        startForegroundNotification()
        registerReceivers()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        dismissView()
        // Both receivers were registered in onCreate through registerReceivers, so they must be
        // unregistered here.
        unregisterReceiver(commandReceiver)
        unregisterReceiver(phoneStateReceiver)
        stopForeground(true)
    }

    override fun onListenerConnected() {
        Log.i(TAG, "Listener connected")
    }

    @TargetApi(Build.VERSION_CODES.N)
    override fun onListenerDisconnected() {
        Log.i(TAG, "Listener disconnected")
        // requestRebind exists only from API 24; it asks the system to reconnect this listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requestRebind(ComponentName(this, MainNotificationListenerService::class.java))
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // Forget a held notification once the dialer removes it, so a later ring cannot replay a
        // call that has ended.
        if (pendingNotification?.key == sbn.key) pendingNotification = null
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        Log.d(TAG, sbn.packageName.toString())
        // Notifications from any other package are only logged.
        if (sbn.packageName == "com.android.incallui"
            || sbn.packageName == "com.android.dialer"
            || sbn.packageName == "com.google.android.dialer"
        ) {
            // If the checks fail, the notification is neither read nor held.
            if (canShowCallScreen(this, keyStorage)) {
                if (awaitingActions) {
                    Log.d(TAG, "read actions")
                    // Cleared first so a notification without actions leaves both null; the
                    // buttons then only dismiss the overlay.
                    rejectIntent = null
                    acceptIntent = null
                    try {
                        // The dialer's call notification lists reject first, then accept
                        val actions = sbn.notification.actions
                        if (actions != null) {
                            // With fewer than two actions this throws an index exception, which is
                            // caught below, and the overlay is not shown.
                            rejectIntent = actions[0].actionIntent
                            acceptIntent = actions[1].actionIntent
                        }
                        // Don't reopen the screen right after the user answered or rejected
                        if (lastActionTime + 2000 < System.currentTimeMillis()) {
                            // Example: after an answer at 10 000 ms, a notification at 11 500
                            // fails (12 000 < 11 500 is false), while one at 12 500 opens the
                            // overlay.
                            showView()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Runs even after an exception, so a malformed notification still ends reading
                    // for this ring.
                    awaitingActions = false
                    pendingNotification = null
                } else {
                    pendingNotification = sbn
                }
            }
        }
    }

    private fun triggerAccept() {
        try {
            // Set before send, so even a cancelled intent starts the two-second suppression
            // window.
            lastActionTime = System.currentTimeMillis()
            acceptIntent?.send()
        } catch (e: PendingIntent.CanceledException) {
            e.printStackTrace()
        }
        // Also when the caller hung up first and the dialer's intent is gone
        dismissView()
    }

    private fun triggerReject() {
        try {
            lastActionTime = System.currentTimeMillis()
            rejectIntent?.send()
        } catch (e: PendingIntent.CanceledException) {
            e.printStackTrace()
        }
        dismissView()
    }

    private fun dismissView() {
        // The video is stopped even when no overlay is attached.
        videoView?.stop()

        if (layoutView != null) {
            windowManager.removeView(layoutView)
        }

        layoutView = null
    }

    private fun showView() {
        Log.d(TAG, "showView")
        // From Android O an overlay window is drawn over the dialer; older versions start the
        // activity in a fresh task that clears any earlier one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showCallScreen(keyStorage.callScreen)
        } else {
            startActivity(CallScreenActivity.getCallScreenIntent(this, keyStorage.callScreen).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        }
    }

    private fun registerReceivers() {
        phoneStateReceiver = PhoneStateReceiver()

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.security.antivirus.NOTIFICATION_LISTENER_SERVICE")
        // Not exported, so only broadcasts sent from inside this app with exactly this action
        // string are delivered.
        ContextCompat.registerReceiver(this, commandReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        val callFilter = IntentFilter().apply {
            addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        }
        // Delivering this phone-state broadcast depends on the phone-state permission that
        // canShowCallScreen checks.
        registerReceiver(phoneStateReceiver, callFilter)
    }

    private val commandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The "command" extra must be exactly "accept" or "reject"; a missing or other value
            // is ignored.
            if (intent?.getStringExtra("command") == "accept") {
                triggerAccept()
            } else if (intent?.getStringExtra("command") == "reject") {
                triggerReject()
            }
        }
    }

    fun buildNotification(context: Context): Notification {
        // Channels exist only from Android O; the same channel id is passed to the builder on
        // every version.
        val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                "CallWallpapers",
                "CallWallpapers",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            nManager.createNotificationChannel(channel)
            NotificationCompat.Builder(context, "CallWallpapers")
        } else {
            NotificationCompat.Builder(context, "CallWallpapers")
        }
        builder.setSmallIcon(R.drawable.ic_phone)
        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText(getString(R.string.notif_call_theme_desc))
        // Ongoing and not auto-cancelled, so the user cannot swipe it away while the service runs.
        builder.setAutoCancel(false)
        builder.setOngoing(true)
        return builder.build()
    }

    private fun startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below Android O the notification is only posted with id 1 and the service is not
            // made foreground.
            startForeground(1, buildNotification(this))
        } else {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(1, buildNotification(this))
        }
    }

    private fun showCallScreen(wallpaper: Wallpaper) {
        // An existing overlay is removed first, so a second ring replaces it instead of stacking
        // another window.
        if (layoutView != null) {
            windowManager.removeView(layoutView)
        }

        val layoutFlag: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
        }

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, layoutFlag,
            WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.UNKNOWN
        )

        val inflater = baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflated with no parent because the window manager becomes its parent when addView is
        // called.
        layoutView = inflater.inflate(R.layout.layout_call_screen, null)

        layoutView!!.run {
            val ivAccept = findViewById<ImageView>(R.id.ivAccept)
            ivAccept.setOnClickListener {
                triggerAccept()
            }

            val ivReject = findViewById<ImageView>(R.id.ivReject)
            ivReject.setOnClickListener {
                triggerReject()
            }

            // Rotates between −10° and +10° around a point centred horizontally and 90% down the
            // icon, 200 ms each way and reversing forever, which gives the accept button a wobble.
            val shake = RotateAnimation(-10F, 10F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.9F)
            shake.duration = 200
            shake.repeatCount = Animation.INFINITE
            shake.repeatMode = Animation.REVERSE
            ivAccept.startAnimation(shake)

            val ivBg = findViewById<ImageView>(R.id.ivBg)
            // The static image stays visible behind the video, and it is all that shows when no
            // video is played.
            AppUtils.loadRemoteImage(ivBg, wallpaper.image)

            findViewById<TextureVideoView>(R.id.tVideoView).run {
                videoView = this
                scaleType = TextureVideoView.ScaleType.CENTER_CROP
                // The path is read from keyStorage again rather than from the wallpaper argument;
                // the video is played and shown only if that file exists.
                val videoFile = File(keyStorage.callScreen.file)
                if (videoFile.exists()) {
                    setDataSource(videoFile.absolutePath)
                    play()
                    visibility = View.VISIBLE
                }
            }
        }

        windowManager.addView(layoutView, params)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotification()
        // Each start re-posts the notification; with START_NOT_STICKY the system does not restart
        // the service on its own after it is killed.
        return START_NOT_STICKY
    }

    companion object {
        private val TAG: String = MainNotificationListenerService::class.java.simpleName

        /**
         * All five checks must pass; an empty path or a missing video file returns false, so no
         * overlay is drawn without a video.
         */
        fun canShowCallScreen(context: Context, keyStorage: KeyStorage): Boolean {
            val file = keyStorage.callScreen.file
            val videoFile = File(file)
            return AppUtils.isNotificationListenerEnabled(context) && AppUtils.canDrawOverlays(context) &&
                    AppUtils.hasReadPhoneStatePermission(context) &&
                    !TextUtils.isEmpty(file) && videoFile.exists()
        }
    }
}
