/*
 * Main screen with a bottom navigation bar whose tabs each show a CategoriesFragment in the
 * container. The selected tab id is the screen's one piece of state: it picks the fragment type
 * and title, serves as the fragment tag so an existing fragment is reused, and is saved across
 * recreation. Back starts a LeaveActivity round trip, and if that returns RESULT_OK the screen
 * moves to ByeActivity. On resume a rate dialog may appear, and on destroy the app-wide ad state
 * held by Delegate is released.
 */
package com.ixveren.callscreenzvon.screens.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixveren.callscreenzvon.Delegate
import com.ixveren.callscreenzvon.R
import com.ixveren.callscreenzvon.alarm.AlarmScheduler
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.screens.bye.ByeActivity
import com.ixveren.callscreenzvon.screens.leave.LeaveActivity
import com.ixveren.callscreenzvon.screens.sett.SettingsActivity
import com.ixveren.callscreenzvon.ui.ReopenAwareActivity
import com.ixveren.callscreenzvon.adapters.CategoriesFragment
import com.ixveren.callscreenzvon.ui.dialogs.RateDialogFragment
import com.ixveren.callscreenzvon.utils.AppUtils
import org.kodein.di.DIAware
import org.kodein.di.android.closestDI
import org.kodein.di.generic.instance

class MainActivity : ReopenAwareActivity(R.layout.activity_main), DIAware {

    companion object {
        private val TAG = MainActivity::class.java.simpleName
    }

    override val di by closestDI()

    private val keyStorage by instance<KeyStorage>()
    /**
     * Starts on the call tab. onCreate overwrites it from saved state under the key
     * "selectedItemId".
     */
    private var selectedItemId = R.id.item_call

    private fun setupBottomNavigation() {

        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // The listener only records the chosen item and redraws. Returning true marks the item as
        // the selected tab.
        bottomNavigation.setOnNavigationItemSelectedListener {
            selectedItemId = it.itemId

            showFragment()
            true
        }
    }

    private fun showFragment() {

        // The tag is the menu item id as text, so each tab maps to one tagged fragment in the
        // manager.
        val tag = selectedItemId.toString()

        val fragment = supportFragmentManager.findFragmentByTag(tag)?.also {
            Log.d(TAG, "$tag found.")
        } ?: run {
            Log.d(TAG, "$tag not found, creating a new one.")

            // For example, choosing item_live when no fragment is tagged with its id creates
            // CategoriesFragment.newInstance(5). Any id not listed falls through to 6.
            val type = when (selectedItemId) {
                R.id.item_3d -> 7
                R.id.item_call -> 1
                R.id.item_live -> 5
                else -> 6
            }
            CategoriesFragment.newInstance(type)
        }

        findViewById<TextView>(R.id.titleView).setText(
            when (selectedItemId) {
                R.id.item_3d -> R.string.main_3d
                R.id.item_call -> R.string.app_name
                R.id.item_live -> R.string.main_live
                else -> R.string.main_4k
            }
        )

        val ft = supportFragmentManager.beginTransaction()
        ft.replace(
            R.id.container,
            fragment,
            tag
        )
        ft.addToBackStack(tag)
        ft.commit()
    }

    fun openSettings(view: View) {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 101 is the request code passed in onBackPressed, so this branch only reacts to
        // LeaveActivity returning RESULT_OK.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            startActivity(Intent(this, ByeActivity::class.java))
            finish()
        }
    }

    override fun onBackPressed() {
        // super is not called, so Back neither pops the fragment back stack nor closes the screen
        // directly.
        val intent = Intent(this, LeaveActivity::class.java)
        startActivityForResult(intent, 101)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppUtils.startNotificationService(this, keyStorage)

        setupBottomNavigation()
        // On first creation selectedItemId is still item_call, so that tab is shown; a recreated
        // screen shows the tab it had.
        savedInstanceState?.let { selectedItemId = it.getInt("selectedItemId") }
        showFragment()
        Delegate.setInBackground(false)

        // Planting alarms
        AlarmScheduler.scheduleHourlyAlarm(applicationContext)
        AlarmScheduler.enableBootReceiver(applicationContext)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("selectedItemId", selectedItemId)
    }

    override fun onDestroy() {
        super.onDestroy()

        (applicationContext as Delegate).apply {
            setCurrentActivity(null)
            adHelper.callback = null
            adHelper.reset()
        }
        (applicationContext as Delegate).nativeAdManager?.destroy()
        (applicationContext as Delegate).nativeAdManager = null
    }

    override fun onResume() {
        super.onResume()

        // The dialog needs both the flag and at least one counted image. The flag is cleared
        // before the dialog is shown.
        if (keyStorage.shouldShowRate()) {
            if (keyStorage.getCountSetImages() > 0) {
                keyStorage.setRate(false)
                val dialog = RateDialogFragment()
                dialog.show(supportFragmentManager, RateDialogFragment.TAG)
            }
        }
    }
}
