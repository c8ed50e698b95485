/*
 * Creates a paging data source with Integer keys and Object items for one category and link. It
 * keeps the latest source and publishes it through sourceLiveData. The paging library calls create
 * again each time a source is invalidated.
 */
package com.ixveren.callscreenzvon.feed;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.ixveren.callscreenzvon.data.repository.KeyStorage;
import com.ixveren.callscreenzvon.repository.WallpaperRepository;

import java.util.concurrent.ExecutorService;

public final class NativeAdDataSourceFactory extends DataSource.Factory<Integer, Object> {
  private WallpaperDataSource currentSource;
  private final WallpaperRepository dataRepository;
  private final ExecutorService executor;
  private final String link;
  private final KeyStorage keyStorage;
  private final int categoryId;
  private final MutableLiveData<WallpaperDataSource> sourceLiveData;

  public NativeAdDataSourceFactory(KeyStorage keyStorage, ExecutorService executor, WallpaperRepository dataRepository, int categoryId, String link) {
    this.keyStorage = keyStorage;
    this.executor = executor;
    this.dataRepository = dataRepository;
    this.categoryId = categoryId;
    this.link = link;
    this.sourceLiveData = new MutableLiveData<>();
  }

  @Override
  public DataSource<Integer, Object> create() {
    WallpaperDataSource source = new WallpaperDataSource(this.keyStorage, this.executor, this.dataRepository, this.categoryId, this.link);
    this.currentSource = source;
    // postValue hands the source to the main thread later, so observers may see it only after
    // create returns. Several rapid posts can collapse into the latest one.
    this.sourceLiveData.postValue(source);
    source = this.currentSource;
    return source;
  }

  public final MutableLiveData<WallpaperDataSource> getSourceLiveData() {
    return this.sourceLiveData;
  }
}
