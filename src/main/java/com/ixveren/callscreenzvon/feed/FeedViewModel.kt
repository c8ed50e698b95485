/*
 * Builds the paged feed for one category and exposes three LiveData streams: the list, the status
 * of later pages and the status of the first load. loadPage creates a NativeAdDataSourceFactory on
 * the shared pool and wires all three streams to it. It must therefore run before any stream is
 * read or retry is called. The status streams follow the factory's sourceLiveData through
 * switchMap, so after an invalidation they track the new source.
 */
package com.ixveren.callscreenzvon.feed

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.ixveren.callscreenzvon.data.models.Status
import com.ixveren.callscreenzvon.data.repository.KeyStorage
import com.ixveren.callscreenzvon.repository.WallpaperRepository
import java.util.concurrent.Executors

class FeedViewModel(
    private val keyStorage: KeyStorage,
    private val dataRepository: WallpaperRepository
) : ViewModel() {

    /**
     * Stateless mappers that pick one status stream out of a data source for switchMap.
     */
    private object LoadingStateMapper : Function<WallpaperDataSource, LiveData<Status>> {
        override fun apply(input: WallpaperDataSource): LiveData<Status> = input.getStatus()
    }

    private object InitialStateMapper : Function<WallpaperDataSource, LiveData<Status>> {
        override fun apply(input: WallpaperDataSource): LiveData<Status> = input.getInitialStatus()
    }

    lateinit var listLoadingStateLiveData: LiveData<Status>
        private set

    lateinit var initialStateLiveData: LiveData<Status>
        private set

    lateinit var listLiveData: LiveData<PagedList<Any>>
        private set

    private lateinit var feedDataFactory: NativeAdDataSourceFactory

    // One pool for every page this view model loads, shut down with it
    private val executorService = Executors.newFixedThreadPool(5)

    override fun onCleared() {
        // loadPage may never have run, and reading the lateinit factory would then throw.
        if (::feedDataFactory.isInitialized) {
            feedDataFactory.sourceLiveData.value?.dispose()
            // A page that still arrives is then dropped, so the list asks the pool for no more
            feedDataFactory.sourceLiveData.value?.invalidate()
        }
        // shutdown accepts no new tasks but lets running ones finish.
        executorService.shutdown()
    }

    fun loadPage(category: Int, link: String = "") {
        feedDataFactory = NativeAdDataSourceFactory(
            keyStorage,
            executorService,
            dataRepository,
            category,
            link
        )

        listLoadingStateLiveData =
            Transformations.switchMap(feedDataFactory.sourceLiveData, LoadingStateMapper)

        initialStateLiveData =
            Transformations.switchMap(feedDataFactory.sourceLiveData, InitialStateMapper)

        // Both the first load and each later page ask for 5 items; with placeholders off, the list
        // holds only loaded items, never nulls.
        val pagedListConfig = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setInitialLoadSizeHint(5)
            .setPageSize(5)
            .build()

        listLiveData = LivePagedListBuilder(feedDataFactory, pagedListConfig)
            .setFetchExecutor(executorService)
            .build() as LiveData<PagedList<Any>>
    }

    fun retry() {
        // The built paged list then asks the factory for a new source and reloads; with no current
        // source this does nothing.
        feedDataFactory.sourceLiveData.value?.invalidate()
    }
}
