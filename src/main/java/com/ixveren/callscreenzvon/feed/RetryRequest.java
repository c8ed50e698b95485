/*
 * Created by WallpaperDataSource from a failed initial load's params and callback.
 */
package com.ixveren.callscreenzvon.feed;

import androidx.paging.PageKeyedDataSource;

public final class RetryRequest {
	public RetryRequest(PageKeyedDataSource.LoadInitialParams<Integer> params, PageKeyedDataSource.LoadInitialCallback<Integer, Object> callback) {
	}
}
