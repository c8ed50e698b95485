package com.ixveren.callscreenzvon.screens.leave

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ixveren.callscreenzvon.R

/** Asks whether to leave: leaving answers RESULT_OK, staying answers without it. */
class LeaveActivity : AppCompatActivity(R.layout.activity_leave) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.btnLeave).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<View>(R.id.btnStay).setOnClickListener { finish() }
    }
}
