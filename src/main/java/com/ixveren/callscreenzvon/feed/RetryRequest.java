package com.ixveren.callscreenzvon.feed;

import androidx.paging.PageKeyedDataSource;

import kotlin.jvm.internal.Intrinsics;

/**
 * Created each time the initial load fails; the data source keeps only the latest.
 */
public final class RetryRequest {
	public RetryRequest(PageKeyedDataSource.LoadInitialParams<Integer> params, PageKeyedDataSource.LoadInitialCallback<Integer, Object> callback) {
		Intrinsics.checkNotNullParameter(params, "params");
		Intrinsics.checkNotNullParameter(callback, "callback");
	}
}
