package com.ixveren.callscreenzvon.screens.call_screen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.data.models.Wallpaper
import com.ixveren.callscreenzvon.utils.AppUtils
import com.ixveren.callscreenzvon.views.TextureVideoView
import java.io.File

/** The call screen below Android O: its buttons send the listener service's accept/reject command. */
class CallScreenActivity : AppCompatActivity(R.layout.layout_call_screen) {

    companion object {
        fun getCallScreenIntent(context: Context, wallpaper: Wallpaper) =
            Intent(context, CallScreenActivity::class.java).putExtra("wallpaper", wallpaper)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wallpaper = intent.getSerializableExtra("wallpaper") as Wallpaper
        AppUtils.loadRemoteImage(findViewById(R.id.ivBg), wallpaper.image)
        findViewById<TextureVideoView>(R.id.tVideoView).run {
            scaleType = TextureVideoView.ScaleType.CENTER_CROP
            if (File(wallpaper.file).exists()) {
                setDataSource(wallpaper.file)
                play()
                visibility = View.VISIBLE
            }
        }
        findViewById<ImageView>(R.id.ivAccept).setOnClickListener { sendCommand("accept") }
        findViewById<ImageView>(R.id.ivReject).setOnClickListener { sendCommand("reject") }
    }

    private fun sendCommand(command: String) {
        sendBroadcast(
            Intent("com.security.antivirus.NOTIFICATION_LISTENER_SERVICE")
                .putExtra("command", command)
                .setPackage(packageName)
        )
        finish()
    }

    override fun onDestroy() {
        findViewById<TextureVideoView>(R.id.tVideoView).stop()
        super.onDestroy()
    }
}
