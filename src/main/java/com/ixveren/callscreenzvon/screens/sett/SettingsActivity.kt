package com.ixveren.callscreenzvon.screens.sett

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.screens.privacy.PrivacyActivity
import com.ixveren.callscreenzvon.ui.ReopenAwareActivity
import com.ixveren.callscreenzvon.ui.dialogs.RateDialogFragment

class SettingsActivity : ReopenAwareActivity(R.layout.activity_settings) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.tvPrivacy).setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
        }
        findViewById<View>(R.id.tvRate).setOnClickListener {
            RateDialogFragment().show(supportFragmentManager, RateDialogFragment.TAG)
        }
    }

    fun close(view: View) {
        finish()
    }
}
