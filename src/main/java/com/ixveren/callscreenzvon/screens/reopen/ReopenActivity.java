package com.ixveren.callscreenzvon.screens.reopen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import app.res.ids.ViewIds;

import com.google.android.gms.ads.nativead.NativeAd;
import com.ixveren.callscreenzvon.Delegate;
import com.ixveren.callscreenzvon.R;
import com.ixveren.callscreenzvon.ViewUtils;
import com.ixveren.callscreenzvon.ads.AdHelper;
import com.ixveren.callscreenzvon.ads.NativeAdListener;
import com.ixveren.callscreenzvon.ads.ScreenCallbacks;
import com.ixveren.callscreenzvon.repository.PreferenceStore;
import com.ixveren.callscreenzvon.screens.no_inter.NoInterActivity;
import com.ixveren.callscreenzvon.utils.AppUtils;
import com.ixveren.callscreenzvon.views.TextureVideoView;

import j.a.a.e0;
import j.a.a.l;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.kodein.di.Kodein;
import org.kodein.di.KodeinAware;
import org.kodein.di.KodeinContext;
import org.kodein.di.KodeinTrigger;

/**
 * Plays a video and shows a native ad only after both the interstitial and native steps have
 * settled. The screen closes at once when native ads are disabled or no native ad arrives.
 */
public final class ReopenActivity extends AppCompatActivity implements KodeinAware {
    static final KProperty[] delegatedProperties;
    private boolean contentShown;
    private NativeAd nativeAd;
    private HashMap viewCache;

    private final Lazy kodein;

    private final Lazy keyStorage;

    private AdHelper adHelper;
    private boolean interReady;
    private boolean nativeReady;
    private boolean resumed;

    static {
        PropertyReference1Impl kodeinProperty = new PropertyReference1Impl(ReopenActivity.class, "kodein", "getKodein()Lorg/kodein/di/Kodein;", 0);
        Reflection.property1(kodeinProperty);
        PropertyReference1Impl keyStorageProperty = new PropertyReference1Impl(ReopenActivity.class, "keyStorage", "getKeyStorage()Lcom/ixveren/callscreenzvon/data/repository/KeyStorage;", 0);
        Reflection.property1(keyStorageProperty);
        // The constructor reads index 0 for kodein and index 1 for keyStorage, so this order must
        // match.
        delegatedProperties = new KProperty[]{kodeinProperty, keyStorageProperty};
    }

    public ReopenActivity() {
        super(R.layout.activity_reopen);
        j.a.a.g0.c_2<Context> kodeinProvider = j.a.a.g0.a.c();
        KProperty[] properties = delegatedProperties;
        this.kodein = kodeinProvider.a(this, properties[0]);
        this.keyStorage = l.a(this, e0.b(new ReopenTypeToken()), null).c(this, properties[1]);
        this.adHelper = new AdHelper(false, 1, null);
    }

    /**
     * These static accessors let the anonymous ad callbacks read and write private members.
     */
    public static final void access$setInterReady$p(ReopenActivity reopenActivity, boolean z2) {
        reopenActivity.interReady = z2;
    }

    public static final void access$tryShowContent(ReopenActivity reopenActivity) {
        reopenActivity.tryShowContent();
    }

    public static final PreferenceStore access$getKeyStorage(ReopenActivity reopenActivity) {
        return reopenActivity.getKeyStorage();
    }

    public static final void access$setNativeReady$p(ReopenActivity reopenActivity, boolean z2) {
        reopenActivity.nativeReady = z2;
    }

    public static final void access$setNativeAd$p(ReopenActivity reopenActivity, NativeAd nativeAd) {
        reopenActivity.nativeAd = nativeAd;
    }

    // Shows the content once both the interstitial and the native ad steps are done.
    private final void tryShowContent() {
        if (this.interReady && this.nativeReady) {
            // A failed or empty native load leaves nativeAd null, so the screen closes rather than
            // showing an empty content area.
            if (this.nativeAd == null) {
                finish();
                return;
            }
            this.contentShown = true;
            // While paused, playback is left to onResume, which starts it now that contentShown is
            // true.
            if (this.resumed) {
                ((TextureVideoView) findCachedViewById(ViewIds.videoPlayer)).play();
            }
            ScrollView scrollView = (ScrollView) findCachedViewById(ViewIds.slContent);
            scrollView.setVisibility(0);
        }
    }

    private final PreferenceStore getKeyStorage() {
        Lazy lazy = this.keyStorage;
        return (PreferenceStore) lazy.getValue();
    }

    private final void loadAds() {
        // If native ads are disabled, the screen finishes without loading anything, even when
        // interstitials are enabled.
        if (getKeyStorage().isNativeEnabled()) {
            if (getKeyStorage().isInterEnabled()) {
                this.adHelper.initInterstitial(this, new ScreenCallbacks() {

                    @Override
                    public void onAdClick() {
                        ScreenCallbacks.DefaultImpls.onAdClick(this);
                    }

                    @Override
                    public void onAdLoaded() {
                        ReopenActivity.access$setInterReady$p(ReopenActivity.this, true);
                        ReopenActivity.access$tryShowContent(ReopenActivity.this);
                    }

                    @Override
                    public void onAdFailedToLoad() {
                        // A failed interstitial still counts as ready, so the content is never
                        // blocked waiting for it.
                        ReopenActivity.access$setInterReady$p(ReopenActivity.this, true);
                        ReopenActivity.access$tryShowContent(ReopenActivity.this);
                    }

                    @Override
                    public void closed() {
                        // When isInterActive is set, NoInterActivity is started 50 ms later and
                        // this screen is not finished here. Otherwise closing the interstitial
                        // ends the screen.
                        ScreenCallbacks.DefaultImpls.onPause(this);
                        if (ReopenActivity.access$getKeyStorage(ReopenActivity.this).isInterActive()) {
                            Looper myLooper = Looper.myLooper();
                            new Handler(myLooper).postDelayed(new Runnable() {

                                @Override
                                public final void run() {
                                    Activity activity = ReopenActivity.this;
                                    activity.startActivity(NoInterActivity.Companion.newIntent(activity, 3));
                                }
                            }, 50L);
                            return;
                        }
                        ReopenActivity.this.finish();
                    }
                });
            } else {
                // With interstitials disabled, the interstitial step is treated as already done.
                this.interReady = true;
                tryShowContent();
            }
            if (getKeyStorage().isNativeEnabled()) {
                this.adHelper.initNative(this, new NativeAdListener() {

                    @Override
                    public void onNativeLoaded(NativeAd nativeAd) {
                        ReopenActivity.access$setNativeAd$p(ReopenActivity.this, nativeAd);
                        AdHelper.Companion companion = AdHelper.Companion;
                        LayoutInflater layoutInflater = ReopenActivity.this.getLayoutInflater();
                        ReopenActivity reopenActivity = ReopenActivity.this;
                        int i = ViewIds.rlAd;
                        RelativeLayout relativeLayout = (RelativeLayout) reopenActivity.findCachedViewById(i);
                        AdHelper.Companion.bindNativeAd$default(companion, layoutInflater, nativeAd, relativeLayout, 0, 8, null);
                        // When isNativeActive is set, the ad is still bound but its container is
                        // hidden. Content is shown either way.
                        if (ReopenActivity.access$getKeyStorage(ReopenActivity.this).isNativeActive()) {
                            RelativeLayout relativeLayout2 = (RelativeLayout) ReopenActivity.this.findCachedViewById(i);
                            ViewUtils.setVisible(relativeLayout2, false);
                        }
                        ReopenActivity.access$setNativeReady$p(ReopenActivity.this, true);
                        ReopenActivity.access$tryShowContent(ReopenActivity.this);
                    }

                    @Override
                    public void onNoAds() {
                        // With no ad, nativeAd stays null, so the following tryShowContent
                        // finishes the screen.
                        ReopenActivity.access$setNativeReady$p(ReopenActivity.this, true);
                        ReopenActivity.access$tryShowContent(ReopenActivity.this);
                    }
                });
                return;
            }
            this.nativeReady = true;
            tryShowContent();
            return;
        }
        finish();
    }

    /**
     * Caches views by id. A null lookup is stored but still triggers a fresh findViewById on the
     * next call.
     */
    public View findCachedViewById(int i) {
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

    @Override
    public Kodein getKodein() {
        Lazy lazy = this.kodein;
        return (Kodein) lazy.getValue();
    }

    @Override
    public KodeinContext<?> getKodeinContext() {
        return KodeinAware.DefaultImpls.getKodeinContext(this);
    }

    @Override
    public KodeinTrigger getKodeinTrigger() {
        return KodeinAware.DefaultImpls.getKodeinTrigger(this);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the content is visible. After that, the interstitial gets a chance
        // to show and the screen finishes regardless.
        if (this.contentShown) {
            this.adHelper.resumeAndShow(this);
            finish();
        }
    }

    public final void close(View view) {
        // When the interstitial is shown, finishing is left to its closed callback.
        if (!this.adHelper.resumeAndShow(this)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtils appUtils = AppUtils.INSTANCE;
        TextureVideoView textureVideoView = (TextureVideoView) findCachedViewById(ViewIds.videoPlayer);
        appUtils.setRawVideoSource(textureVideoView, "gtsya");
        loadAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad loaders and the native ad, which are tied to this activity.
        this.adHelper.reset();
        NativeAd nativeAd = this.nativeAd;
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        ((TextureVideoView) findCachedViewById(ViewIds.videoPlayer)).stop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent for this activity clears the background flag and closes the screen instead
        // of reusing it.
        Delegate.Companion.setInBackground(false);
        super.onNewIntent(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing resumed stops tryShowContent from starting the video while the screen is
        // paused.
        this.resumed = false;
        ((TextureVideoView) findCachedViewById(ViewIds.videoPlayer)).pause();
    }

    @Override
    protected void onResume() {
        // Playback resumes only if the content has already been revealed.
        Delegate.Companion.setInBackground(false);
        super.onResume();
        this.resumed = true;
        if (this.contentShown) {
            ((TextureVideoView) findCachedViewById(ViewIds.videoPlayer)).play();
        }
    }
}
