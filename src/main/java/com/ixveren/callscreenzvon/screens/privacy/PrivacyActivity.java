/*
 * Shows the privacy policy screen: it sets the title text, then loads a remote document into a
 * WebView. Every view lookup goes through findCachedViewById.
 */
package com.ixveren.callscreenzvon.screens.privacy;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixveren.callscreenzvon.R;

import java.util.HashMap;

public final class PrivacyActivity extends AppCompatActivity {
    /**
     * Maps view ids to views found earlier. It is created on first lookup.
     */
    private HashMap viewCache;

    public PrivacyActivity() {
        super(R.layout.activity_privacy);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ((TextView) findCachedViewById(R.id.tvTitle)).setText(R.string.privacy);
        int webViewId = R.id.webView;
        WebView webView = (WebView) findCachedViewById(webViewId);
        WebSettings settings = webView.getSettings();
        // Starts the page zoomed out so it fits the screen width.
        settings.setLoadWithOverviewMode(true);
        WebView webView2 = (WebView) findCachedViewById(webViewId);
        // With a plain WebViewClient, links open inside this WebView rather than being handed to
        // another app.
        webView2.setWebViewClient(new WebViewClient());
        ((WebView) findCachedViewById(webViewId)).loadUrl("https://docs.google.com/document/d/PRIVACY_POLICY_DOCUMENT_ID");
    }

    public View findCachedViewById(int i) {
        // A lookup that finds no view stores null, and null reads back as a miss. So an id with no
        // view is searched for again on every call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(i);
        this.viewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }

    /**
     * Closing behaves exactly like the back button.
     */
    public final void close(View view) {
        onBackPressed();
    }
}
