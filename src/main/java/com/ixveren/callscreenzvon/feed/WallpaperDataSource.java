/*
 * Feeds a paged wallpaper list to the Android Paging library and puts native ads into full pages.
 * loadInitial() fetches categories or wallpapers from the repository and fills the shared items
 * list. InitialLoadObserver then slices page 0 on the main thread, and loadAfter() slices later
 * pages from the same list, so it gives only empty pages until an initial load has filled it. A
 * full page with ads enabled goes through the main-thread Handler to a runnable that requests one
 * ad and then calls deliverResult(). Other pages go to deliverResult() directly, which places any
 * ad, calls the paging callback with the next key and posts to the status and initialStatus
 * LiveData. dispose() cancels the initial subscription and makes later loaded ads be destroyed
 * instead of delivered.
 */
package com.ixveren.callscreenzvon.feed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.nativead.NativeAd;
import com.ixveren.callscreenzvon.ads.AdHelper;
import com.ixveren.callscreenzvon.ads.NativeAdListener;
import com.ixveren.callscreenzvon.data.models.CategoryWithWallpapers;
import com.ixveren.callscreenzvon.data.models.Status;
import com.ixveren.callscreenzvon.data.models.Wallpaper;
import com.ixveren.callscreenzvon.data.models.WallpapersSet;
import com.ixveren.callscreenzvon.data.repository.KeyStorage;
import com.ixveren.callscreenzvon.repository.WallpaperRepository;

import androidx.paging.PageKeyedDataSource;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Serves feed pages of four items, keyed by page number from 0, out of one list that loadInitial() fills.
 * With native ads enabled, each full page also gets the ad that loads for it.
 */
public final class WallpaperDataSource extends PageKeyedDataSource<Integer, Object> {
    /**
     * Log tag used by deliverResult(), assigned in the static block.
     */
    private static final String TAG;
    /**
     * Passed to the repository for either source; a value of 1 also makes the wallpaper branch
     * group in pairs instead of threes.
     */
    private final int categoryId;
    /**
     * Supplies isNativeEnabled(), which decides whether a full page waits for an ad, and the
     * Context that ads are loaded with.
     */
    private final KeyStorage keyStorage;
    private final String link;
    /**
     * Holds CategoryWithWallpapers when link is empty and WallpapersSet groups otherwise. loadInitial()
     * replaces its contents; pages only read slices of it.
     */
    private final ArrayList<Object> items;
    private final WallpaperRepository repository;
    private final ExecutorService executor;
    /**
     * Holds the params and callback of a failed initial load; the next successful initial load
     * sets it back to null.
     */
    private RetryRequest retryAction;
    /**
     * Gets LOADING at the start of every load, SUCCESS when a page is delivered or comes back
     * empty, and ERROR when the initial fetch fails.
     */
    private final MutableLiveData<Status> status;
    /**
     * Gets LOADING and ERROR from loadInitial(), LOADED_ALL from deliverResult() whenever a page
     * is empty, and SUCCESS once the initial observer or either ad runnable has called
     * deliverResult().
     */
    private final MutableLiveData<Status> initialStatus;
    /**
     * Holds the initial load's subscription so dispose() can cancel it.
     */
    private final CompositeDisposable disposables;
    private final Handler mainHandler;
    /**
     * Read by the ad listeners when an ad arrives; only dispose() sets it, and nothing clears it.
     */
    private boolean disposed;

    static {
        TAG = "b";
    }

    /**
     * An empty link makes loadInitial() load categories instead of grouped wallpapers.
     */
    public WallpaperDataSource(KeyStorage store, ExecutorService executor, WallpaperRepository repository, int categoryId, String link) {
        super();
        this.keyStorage = store;
        this.executor = executor;
        this.repository = repository;
        this.categoryId = categoryId;
        this.link = link;
        this.status = new MutableLiveData<>();
        this.initialStatus = new MutableLiveData<>();
        this.items = new ArrayList<>();
        this.disposables = new CompositeDisposable();
        // Ad requests are posted here so they start on the main thread, whatever thread calls loadAfter()
        // or the initial observer.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * These static accessors let the nested and anonymous classes below reach private state; each
     * one only reads or writes the named field or forwards the call.
     */
    public static final KeyStorage access$getKeyStorage$p(WallpaperDataSource wallpaperDataSource) {
        return wallpaperDataSource.keyStorage;
    }

    public static final void access$setRetryAction$p(WallpaperDataSource wallpaperDataSource, RetryRequest retryRequest) {
        wallpaperDataSource.retryAction = retryRequest;
    }

    public static final int access$getCategoryId$p(WallpaperDataSource wallpaperDataSource) {
        return wallpaperDataSource.categoryId;
    }

    public static final ArrayList access$getItems$p(WallpaperDataSource wallpaperDataSource) {
        return wallpaperDataSource.items;
    }

    public static final MutableLiveData access$getStatus$p(WallpaperDataSource wallpaperDataSource) {
        return wallpaperDataSource.status;
    }

    public static final MutableLiveData access$getInitialStatus$p(WallpaperDataSource wallpaperDataSource) {
        return wallpaperDataSource.initialStatus;
    }

    public static final boolean access$getDisposed$p(WallpaperDataSource wallpaperDataSource) {
        return wallpaperDataSource.disposed;
    }

    static void access$deliverResult(WallpaperDataSource wallpaperDataSource, NativeAd nativeAd, ArrayList pageItems, int key, PageKeyedDataSource.LoadCallback<Integer, Object> loadCallback, PageKeyedDataSource.LoadInitialCallback<Integer, Object> initialCallback) {
        wallpaperDataSource.deliverResult(nativeAd, pageItems, key, loadCallback, initialCallback);
    }

    public static final ArrayList access$sliceItems(WallpaperDataSource wallpaperDataSource, int page) {
        return wallpaperDataSource.sliceItems(page);
    }

    /**
     * A non-empty page gets the ad, if any, and goes to whichever callback is non-null with next
     * key key + 1; an empty page calls no callback. In the shown code every caller passes exactly
     * one of loadCallback and initialCallback. For key 2 with four items and an ad, the callback
     * receives five items and next key 3.
     */
    final void deliverResult(NativeAd nativeAd, ArrayList<Object> pageItems, int key, PageKeyedDataSource.LoadCallback<Integer, Object> loadCallback, PageKeyedDataSource.LoadInitialCallback<Integer, Object> initialCallback) {
        MutableLiveData<Status> target;
        Status result;
        if (!pageItems.isEmpty()) {
            int nextKey = key + 1;
            // An ad goes third on a full page, last otherwise; with no ad the page stays as it is
            if (nativeAd != null) {
                if (pageItems.size() > 3) {
                    // With items a, b, c, d this gives a, b, ad, c, d.
                    pageItems.add(2, nativeAd);
                } else {
                    pageItems.add(nativeAd);
                }
            }
            if (loadCallback != null) {
                // With a non-null next key the paging library will later call loadAfter() with key
                // + 1.
                loadCallback.onResult(pageItems, nextKey);
            }
            if (initialCallback != null) {
                // A null previous key tells the paging library there is no page before page 0, so
                // it asks for none.
                initialCallback.onResult(pageItems, null, nextKey);
            }
            target = this.status;
            result = Status.SUCCESS;
        } else {
            // An empty page calls neither callback: status gets SUCCESS while initialStatus gets
            // LOADED_ALL.
            this.status.postValue(Status.SUCCESS);
            target = this.initialStatus;
            result = Status.LOADED_ALL;
        }
        // postValue lets this run from any thread; LiveData hands the value to observers on the
        // main thread.
        target.postValue(result);
        Log.e(TAG, "callback.onResult");
    }

    private final ArrayList<Object> sliceItems(int page) {
        // Page p covers indexes 4p to 4p + 3, and to is the exclusive end 4p + 4.
        int from = page * 4;
        int to = from + 5 - 1;
        ArrayList<Object> pageItems = new ArrayList<>();
        try {
            ArrayList<Object> items = this.items;
            // With 10 items, page 2 copies indexes 8 and 9, while page 3 makes subList throw (from
            // 12 > size 10). Copying into a new list keeps ad insertions out of items.
            pageItems.addAll(items.subList(from, Math.min(to, items.size())));
        } catch (Exception e) {
            // A page past the end stays empty
        }
        return pageItems;
    }

    /**
     * Lets InitialLoadObserver post its ad request to the same main-thread Handler.
     */
    public final Handler getMainHandler() {
        return this.mainHandler;
    }

    public final MutableLiveData<Status> getInitialStatus() {
        return this.initialStatus;
    }

    public final MutableLiveData<Status> getStatus() {
        return this.status;
    }

    /**
     * The flag is set before dispose() is called, so pending ad-loaded callbacks see it and do not
     * deliver.
     */
    public final void dispose() {
        this.disposed = true;
        // A disposed composite also disposes anything added later, so a subscription from a later
        // loadInitial() is disposed as soon as it is added.
        this.disposables.dispose();
    }

    /**
     * Loads the page numbered params.key. Only a page of exactly 4 items waits for an ad, and only
     * when native ads are enabled. A short or empty page is delivered at once, so the final page
     * never waits for an ad.
     */
    @Override
    public void loadAfter(PageKeyedDataSource.LoadParams<Integer> params, PageKeyedDataSource.LoadCallback<Integer, Object> callback) {
        this.status.postValue(Status.LOADING);
        Object key = params.key;
        // The key is the page number, so key 1 slices items 4 to 7.
        ArrayList<Object> pageItems = sliceItems((Integer) key);
        if (this.keyStorage.isNativeEnabled() && pageItems.size() == 4) {
            // The page is delivered later from the ad listener, so the callback runs after
            // loadAfter() has returned.
            this.mainHandler.post(new PageLoadRunnable(this, pageItems, params, callback));
        } else {
            // Any other page, empty ones included, is delivered on the calling thread before
            // loadAfter() returns.
            WallpaperDataSource.access$deliverResult(this, null, pageItems, (Integer) key, callback, null);
        }
    }

    /**
     * loadInitial() passes a null previous key, so the paging library does not request earlier
     * pages.
     */
    @Override
    public void loadBefore(PageKeyedDataSource.LoadParams<Integer> params, PageKeyedDataSource.LoadCallback<Integer, Object> callback) {
    }

    @Override
    public void loadInitial(PageKeyedDataSource.LoadInitialParams<Integer> params, PageKeyedDataSource.LoadInitialCallback<Integer, Object> callback) {
        // Both LiveData start at LOADING, because status also tracks the first page.
        Status status = Status.LOADING;
        this.initialStatus.postValue(status);
        this.status.postValue(status);
        // The chosen Single runs only when subscribed below, and each branch writes into items
        // instead of passing the list on.
        Single<Integer> single = this.link.length() == 0
                ? this.repository.getCategories(this.categoryId).map(new Function<List<CategoryWithWallpapers>, Integer>() {

                    @Override
                    public final Integer apply(List<CategoryWithWallpapers> list) {
                        // Each load replaces the list rather than appending, so repeating loadInitial() does
                        // not duplicate items.
                        WallpaperDataSource.access$getItems$p(WallpaperDataSource.this).clear();
                        WallpaperDataSource.access$getItems$p(WallpaperDataSource.this).addAll(list);
                        // The 1 only signals completion; InitialLoadObserver ignores it and reads
                        // items.
                        return 1;
                    }
                })
                : this.repository.getWallpapers(this.categoryId, this.link).map(new Function<List<? extends Wallpaper>, Integer>() {

                    @Override
                    public final Integer apply(List<? extends Wallpaper> list) {
                      WallpaperDataSource.access$getItems$p(WallpaperDataSource.this).clear();
                      // Groups wallpapers in threes, or in twos for category 1
                      WallpapersSet wallpaperSet = new WallpapersSet();
                      int i = 0;
                      // Seven wallpapers give the sets {0,1,2}, {3,4,5}, {6}; with category 1 they
                      // give {0,1}, {2,3}, {4,5}, {6}. An empty list adds no sets, so page 0 is
                      // empty and deliverResult() posts LOADED_ALL.
                      for (int size = list.size(); i < size; ++i) {
                          Wallpaper wallpaper = list.get(i);
                          // Each wallpaper fills the first empty slot of the current set.
                          if (wallpaperSet.getFirstWallpaper() == null) {
                              wallpaperSet.setFirstWallpaper(wallpaper);
                          } else if (wallpaperSet.getSecondWallpaper() == null) {
                              wallpaperSet.setSecondWallpaper(wallpaper);
                          } else {
                              wallpaperSet.setThirdWallpaper(wallpaper);
                          }
                          // && binds tighter than ||, so a set closes when category 1 has two
                          // wallpapers, when all three slots are filled, or at the last wallpaper,
                          // which keeps a partial final set. In category 1 a set closes at two, so
                          // its third slot stays empty.
                          if (WallpaperDataSource.access$getCategoryId$p(WallpaperDataSource.this) == 1 && wallpaperSet.getSecondWallpaper() != null || wallpaperSet.getThirdWallpaper() != null || i == list.size() - 1) {
                              WallpaperDataSource.access$getItems$p(WallpaperDataSource.this).add(wallpaperSet);
                              wallpaperSet = new WallpapersSet();
                          }
                      }
                      return 1;
                    }
                });
        // subscribeOn(io) subscribes to the repository Single on an io thread, and observeOn makes
        // both consumers run on the main thread.
        Disposable disposable = single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new InitialLoadObserver<Integer>(this, callback), new Consumer<Throwable>() {

            @Override
            public final void accept(Throwable throwable) {
                // No callback is called on failure, so the paging library gets no first page; only
                // the two LiveData report ERROR.
                WallpaperDataSource.access$setRetryAction$p(WallpaperDataSource.this, new RetryRequest(params, callback));
                MutableLiveData<Status> status = WallpaperDataSource.access$getInitialStatus$p(WallpaperDataSource.this);
                Status status2 = Status.ERROR;
                status.postValue(status2);
                WallpaperDataSource.access$getStatus$p(WallpaperDataSource.this).postValue(status2);
            }
        });
        // Added to disposables, on which dispose() calls dispose().
        this.disposables.add(disposable);
    }

    /**
     * Receives a successful initial load on the main thread and delivers page 0 with key 0. It
     * waits for an ad only when native ads are enabled and the page holds exactly four items.
     */
    static final class InitialLoadObserver<T>
    implements Consumer<Integer> {
        final WallpaperDataSource dataSource;
        final PageKeyedDataSource.LoadInitialCallback callback;

        InitialLoadObserver(WallpaperDataSource wallpaperDataSource, PageKeyedDataSource.LoadInitialCallback callback) {
            this.dataSource = wallpaperDataSource;
            this.callback = callback;
        }

        @Override
        public final void accept(Integer result) {
            // A success ends any earlier failure, so the saved retry request is dropped.
            WallpaperDataSource.access$setRetryAction$p(this.dataSource, null);
            ArrayList pageItems = WallpaperDataSource.access$sliceItems(this.dataSource, 0);
            if (WallpaperDataSource.access$getKeyStorage$p(this.dataSource).isNativeEnabled() && pageItems.size() == 4) {
                // The ad request goes out as a later message on the main looper, and page 0 is
                // delivered from its listener.
                this.dataSource.getMainHandler().post(new InitialLoadRunnable(this, pageItems));
            } else {
                WallpaperDataSource.access$deliverResult(this.dataSource, null, pageItems, 0, null, this.callback);
                // For a non-empty page deliverResult() posts only to status, so initialStatus gets
                // SUCCESS here.
                WallpaperDataSource.access$getInitialStatus$p(this.dataSource).postValue(Status.SUCCESS);
            }
        }

        /**
         * Requests one native ad for page 0 and delivers the page from the ad listener, with or
         * without the ad.
         */
        static final class InitialLoadRunnable
        implements Runnable {
            final InitialLoadObserver observer;
            final ArrayList items;

            InitialLoadRunnable(InitialLoadObserver initialLoadObserver, ArrayList pageItems) {
                this.observer = initialLoadObserver;
                this.items = pageItems;
            }

            @Override
            public final void run() {
                AdHelper adHelper = new AdHelper(false);
                Context context = WallpaperDataSource.access$getKeyStorage$p(this.observer.dataSource).getContext();
                adHelper.initNative(context, new NativeAdListener() {

                    @Override
                    public void onNoAds() {
                        // With no ad the four items are delivered unchanged.
                        WallpaperDataSource.access$deliverResult(observer.dataSource, null, items, 0, null, observer.callback);
                        WallpaperDataSource.access$getInitialStatus$p(observer.dataSource).postValue(Status.SUCCESS);
                    }

                    @Override
                    public void onNativeLoaded(NativeAd nativeAd) {
                        // If dispose() ran while the ad was loading, the ad is passed to destroy() and
                        // the page is not delivered.
                        if (WallpaperDataSource.access$getDisposed$p(observer.dataSource)) {
                            nativeAd.destroy();
                        } else {
                            // A four-item page gets the ad at index 2, so the first page shows
                            // five entries.
                            WallpaperDataSource.access$deliverResult(observer.dataSource, nativeAd, items, 0, null, observer.callback);
                            WallpaperDataSource.access$getInitialStatus$p(observer.dataSource).postValue(Status.SUCCESS);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches one ad on the main thread for a full later page, then delivers the page with key
     * params.key.
     */
    static final class PageLoadRunnable
    implements Runnable {
        /**
         * These keep the slice, the requested key and the callback so the listener can finish this
         * page once the ad request ends.
         */
        final WallpaperDataSource dataSource;
        final ArrayList items;
        final PageKeyedDataSource.LoadParams params;
        final PageKeyedDataSource.LoadCallback callback;

        PageLoadRunnable(WallpaperDataSource wallpaperDataSource, ArrayList pageItems, PageKeyedDataSource.LoadParams params, PageKeyedDataSource.LoadCallback callback) {
            this.dataSource = wallpaperDataSource;
            this.items = pageItems;
            this.params = params;
            this.callback = callback;
        }

        @Override
        public final void run() {
            AdHelper adHelper = new AdHelper(false);
            Context context = WallpaperDataSource.access$getKeyStorage$p(this.dataSource).getContext();
            adHelper.initNative(context, new NativeAdListener() {

                @Override
                public void onNoAds() {
                    // Passing params.key keeps the next key at params.key + 1 whether or not an ad
                    // came.
                    WallpaperDataSource.access$deliverResult(dataSource, null, items, (Integer) params.key, callback, null);
                    // deliverResult() already posts SUCCESS to status; this line also posts
                    // SUCCESS to initialStatus.
                    WallpaperDataSource.access$getInitialStatus$p(dataSource).postValue(Status.SUCCESS);
                }

                @Override
                public void onNativeLoaded(NativeAd nativeAd) {
                    // Same check as for page 0: an ad that arrives after dispose() is destroyed,
                    // and the page is never delivered.
                    if (WallpaperDataSource.access$getDisposed$p(dataSource)) {
                        nativeAd.destroy();
                    } else {
                        WallpaperDataSource.access$deliverResult(dataSource, nativeAd, items, (Integer) params.key, callback, null);
                        WallpaperDataSource.access$getInitialStatus$p(dataSource).postValue(Status.SUCCESS);
                    }
                }
            });
        }
    }

}
