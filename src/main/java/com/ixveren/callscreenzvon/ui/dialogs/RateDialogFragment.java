/*
 * Shows a full-screen rating dialog with no title, a close control and a rate button. onCreate
 * sets the style, onCreateView inflates the layout, and onViewCreated wires both controls through
 * findCachedView. findCachedView needs getView() to be set, so it works only after onCreateView
 * has returned. The rate button opens this app's store listing and then dismisses the dialog,
 * while the close text only dismisses it. onDestroyView empties the view cache, so a recreated
 * view is looked up fresh.
 */
package com.ixveren.callscreenzvon.ui.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixveren.callscreenzvon.R;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

public final class RateDialogFragment extends DialogFragment {
    /**
     * Maps view ids to views found under getView(). It is emptied in onDestroyView, so views from an old layout are
     * not reused.
     */
    private HashMap viewCache;

    /**
     * Set in the static block to the class's simple name and exposed through getTagName and
     * Companion.getTag.
     */
    public static final String TAG;

    public static final Companion Companion = new Companion();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rate, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, before the dialog is built, because DialogFragment applies the style
        // and theme only when it creates the dialog.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) this.findCachedView(R.id.closeText)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                RateDialogFragment.this.dismiss();
            }
        });
        ((Button) this.findCachedView(R.id.rateButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Context context = RateDialogFragment.this.requireContext();
                String packageName = context.getPackageName();

                // Open the store app, fall back to the store web page
                try {
                    RateDialogFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    RateDialogFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }

                // Reached once either launch succeeds. If the web fallback also finds no activity,
                // its exception escapes and the dialog stays open.
                RateDialogFragment.this.dismiss();
            }
        });
    }

    /**
     * Called from onDestroyView. A null cache means no lookup has happened yet, so there is
     * nothing to clear.
     */
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    /**
     * Looks each id up under getView() once and reuses the result. Returns null without caching when getView()
     * returns null.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(i);
        if (view == null) {
            View view1 = this.getView();
            if (view1 == null) {
                return null;
            }

            view = (View) view1.findViewById(i);
            // A null result from findViewById is stored too, but get() then returns null again, so
            // an id that is not found is searched on every call.
            this.viewCache.put(i, view);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    public static final String getTagName() {
        return TAG;
    }


    public static final class Companion {

        private Companion() {
        }

        public final String getTag() {
            return RateDialogFragment.getTagName();
        }
    }

    static {
        TAG = RateDialogFragment.class.getSimpleName();
    }
}
