package com.ixveren.callscreenzvon.screens.bye

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.ixveren.callscreenzvon.R

/** A farewell that closes itself. */
class ByeActivity : AppCompatActivity(R.layout.activity_bye) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 1500)
    }
}
