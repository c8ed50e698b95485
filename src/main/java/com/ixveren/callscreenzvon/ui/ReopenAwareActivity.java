/*
 * Base activity that, on each resume, launches ReopenActivity when a shared Delegate flag says the
 * app was in the background, then clears that flag.
 */
package com.ixveren.callscreenzvon.ui;

import android.annotation.SuppressLint;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.ixveren.callscreenzvon.Delegate;
import com.ixveren.callscreenzvon.screens.reopen.ReopenActivity;

@SuppressLint({"Registered"})
public abstract class ReopenAwareActivity extends AppCompatActivity {

    public ReopenAwareActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Delegate.Companion staticFlags = Delegate.Companion;
        if (staticFlags.isInBackground()) {
            startActivity(new Intent(this, ReopenActivity.class));
        }
        // The flag is cleared after the check, on every resume, so a later resume launches
        // ReopenActivity again only if the flag has been set once more.
        staticFlags.setInBackground(false);
    }
}
