/*
 * Loads an interstitial ad and a native ad through AdHelper, as the KeyStorage flags allow, and
 * plays a raw video behind a hidden scroll area. Each ad step reports through callbacks that set
 * interReady or nativeReady. A disabled step sets its flag directly. tryShowContent waits for both
 * flags, then finishes the screen if no native ad came, or reveals the content. Video playback
 * needs both contentShown and resumed, which are set on different paths, so either order starts
 * it. Back and close try the interstitial before finishing.
 */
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

import com.google.android.gms.ads.nativead.NativeAd;
import com.ixveren.callscreenzvon.Delegate;
import com.ixveren.callscreenzvon.R;
import com.ixveren.callscreenzvon.ViewUtils;
import com.ixveren.callscreenzvon.ads.AdHelper;
import com.ixveren.callscreenzvon.ads.NativeAdListener;
import com.ixveren.callscreenzvon.ads.ScreenCallbacks;
import com.ixveren.callscreenzvon.data.repository.KeyStorage;
import com.ixveren.callscreenzvon.screens.no_inter.NoInterActivity;
import com.ixveren.callscreenzvon.utils.AppUtils;
import com.ixveren.callscreenzvon.views.TextureVideoView;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.kodein.di.DI;
import org.kodein.di.DIAware;
import org.kodein.di.DIAwareKt;
import org.kodein.di.DIContext;
import org.kodein.di.DITrigger;
import org.kodein.di.android.ClosestKt;
import org.kodein.type.TypeTokensJVMKt;

public final class ReopenActivity extends AppCompatActivity implements DIAware {
    /**
     * Property references handed to the DI delegate. Index 0 describes di and is passed to
     * closestDI when the kodein delegate is built.
     */
    static final KProperty[] delegatedProperties;
    /**
     * Set when the scroll content is revealed. It decides whether back is handled and whether
     * onResume restarts the video.
     */
    private boolean contentShown;
    /**
     * The delivered native ad, or null if none arrived. If it is still null when both steps
     * settle, the screen finishes; onDestroy releases it when set.
     */
    private NativeAd nativeAd;
    private HashMap viewCache;

    private final Lazy kodein;

    private final Lazy keyStorage;

    private AdHelper adHelper;
    /**
     * Each flag turns true when its ad step settles, whether it loaded, failed or was disabled.
     * tryShowContent acts only when both are true.
     */
    private boolean interReady;
    private boolean nativeReady;
    /**
     * True between onResume and onPause, so tryShowContent starts the video only on a visible
     * screen.
     */
    private boolean resumed;

    static {
        PropertyReference1Impl kodeinProperty = new PropertyReference1Impl(ReopenActivity.class, "di", "getDi()Lorg/kodein/di/DI;", 0);
        Reflection.property1(kodeinProperty);
        PropertyReference1Impl keyStorageProperty = new PropertyReference1Impl(ReopenActivity.class, "keyStorage", "getKeyStorage()Lcom/ixveren/callscreenzvon/data/repository/KeyStorage;", 0);
        Reflection.property1(keyStorageProperty);
        delegatedProperties = new KProperty[]{kodeinProperty, keyStorageProperty};
    }

    public ReopenActivity() {
        super(R.layout.activity_reopen);
        KProperty[] properties = delegatedProperties;
        this.kodein = ClosestKt.closestDI().provideDelegate(this, properties[0]);
        // KeyStorage is resolved from the DI container on the first getKeyStorage call.
        // ReopenTypeToken describes the requested type.
        this.keyStorage = LazyKt.lazy(() -> DIAwareKt.getDirect(getDi()).Instance(TypeTokensJVMKt.typeToken(new ReopenTypeToken().getSuperType()), null));
        this.adHelper = new AdHelper(false);
    }

    /**
     * These static accessors let the anonymous ad callbacks below write the activity's private
     * fields and call its private methods.
     */
    public static final void access$setInterReady$p(ReopenActivity reopenActivity, boolean z2) {
        reopenActivity.interReady = z2;
    }

    public static final void access$tryShowContent(ReopenActivity reopenActivity) {
        reopenActivity.tryShowContent();
    }

    public static final KeyStorage access$getKeyStorage(ReopenActivity reopenActivity) {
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
            // Both steps have settled, but no native ad was delivered, so there is nothing to show
            // and the screen closes.
            if (this.nativeAd == null) {
                finish();
                return;
            }
            this.contentShown = true;
            // If the content becomes ready while the activity is paused, playback is left to
            // onResume, which checks contentShown.
            if (this.resumed) {
                ((TextureVideoView) findCachedViewById(R.id.videoPlayer)).play();
            }
            ScrollView scrollView = (ScrollView) findCachedViewById(R.id.slContent);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    private final KeyStorage getKeyStorage() {
        Lazy lazy = this.keyStorage;
        return (KeyStorage) lazy.getValue();
    }

    private final void loadAds() {
        // With native ads disabled, nothing is loaded and the code falls through to the finish at
        // the end.
        if (getKeyStorage().isNativeEnabled()) {
            if (getKeyStorage().isInterEnabled()) {
                this.adHelper.initInterstitial(this, new ScreenCallbacks() {

                    @Override
                    public void onStop() {
                    }

                    @Override
                    public void onResume() {
                    }

                    @Override
                    public void onPause() {
                        // Loaded or failed, the interstitial step is settled here: a failed one
                        // still counts as ready, so the content is never blocked waiting for it.
                        ReopenActivity.access$setInterReady$p(ReopenActivity.this, true);
                        ReopenActivity.access$tryShowContent(ReopenActivity.this);
                    }

                    @Override
                    public void onStart() {
                        // If isInterActive holds, NoInterActivity is opened after a 50 ms delay on
                        // the current looper; otherwise this screen finishes.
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
                // Interstitials are disabled, so that step is settled at once and only the native
                // step can hold the content back.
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
                        int i = R.id.rlAd;
                        RelativeLayout relativeLayout = (RelativeLayout) reopenActivity.findCachedViewById(i);
                        companion.bind(layoutInflater, nativeAd, relativeLayout, 1);
                        // The ad is first bound into rlAd, then hidden when isNativeActive is
                        // true. Either way, the native step counts as settled.
                        if (ReopenActivity.access$getKeyStorage(ReopenActivity.this).isNativeActive()) {
                            RelativeLayout relativeLayout2 = (RelativeLayout) ReopenActivity.this.findCachedViewById(i);
                            ViewUtils.setVisible(relativeLayout2, false);
                        }
                        ReopenActivity.access$setNativeReady$p(ReopenActivity.this, true);
                        ReopenActivity.access$tryShowContent(ReopenActivity.this);
                    }

                    @Override
                    public void onNoAds() {
                        // The flag still turns true with no ad. Once the interstitial step is also
                        // ready, tryShowContent finishes the screen because nativeAd stays null.
                        ReopenActivity.access$setNativeReady$p(ReopenActivity.this, true);
                        ReopenActivity.access$tryShowContent(ReopenActivity.this);
                    }
                });
                return;
            }
            // Native is reported disabled on this second check. The step settles with nativeAd
            // null, so tryShowContent finishes the screen once the interstitial step is ready.
            this.nativeReady = true;
            tryShowContent();
            return;
        }
        finish();
    }

    public View findCachedViewById(int i) {
        // This works like PrivacyActivity's cache: a null result is stored but reads back as a
        // miss, so a missing view is searched for again.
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
    public DI getDi() {
        Lazy lazy = this.kodein;
        return (DI) lazy.getValue();
    }

    @Override
    public DI getKodein() {
        return DIAware.DefaultImpls.getKodein(this);
    }

    @Override
    public DIContext<?> getDiContext() {
        return DIAware.DefaultImpls.getDiContext(this);
    }

    @Override
    public DIContext<?> getKodeinContext() {
        return DIAware.DefaultImpls.getKodeinContext(this);
    }

    @Override
    public DITrigger getDiTrigger() {
        return DIAware.DefaultImpls.getDiTrigger(this);
    }

    @Override
    public DITrigger getKodeinTrigger() {
        return DIAware.DefaultImpls.getKodeinTrigger(this);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the content is shown. After that it tries the interstitial and
        // finishes whether or not one is shown.
        if (this.contentShown) {
            this.adHelper.resumeAndShow(this);
            finish();
        }
    }

    public final void close(View view) {
        // When resumeAndShow returns true, the activity is left open here; false closes it at
        // once.
        if (!this.adHelper.resumeAndShow(this)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        TextureVideoView textureVideoView = (TextureVideoView) findCachedViewById(R.id.videoPlayer);
        // The player gets its raw resource here, but playback waits until the content is shown and
        // the activity is resumed.
        AppUtils.setRawVideoSource(textureVideoView, "gtsya");
        loadAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ad state is reset first, then the native ad is destroyed if one was delivered, and the
        // player is stopped.
        this.adHelper.reset();
        NativeAd nativeAd = this.nativeAd;
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        ((TextureVideoView) findCachedViewById(R.id.videoPlayer)).stop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent delivered to this running activity clears the background flag and closes
        // the screen.
        Delegate.Companion.setInBackground(false);
        super.onNewIntent(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // resumed is cleared so a tryShowContent call arriving while paused does not start the
        // video.
        this.resumed = false;
        ((TextureVideoView) findCachedViewById(R.id.videoPlayer)).pause();
    }

    @Override
    protected void onResume() {
        Delegate.Companion.setInBackground(false);
        super.onResume();
        // Playback starts only if the content is already shown. Otherwise tryShowContent starts it
        // later, because resumed is now true.
        this.resumed = true;
        if (this.contentShown) {
            ((TextureVideoView) findCachedViewById(R.id.videoPlayer)).play();
        }
    }
}
