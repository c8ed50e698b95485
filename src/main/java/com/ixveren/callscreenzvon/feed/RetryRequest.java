package com.ixveren.callscreenzvon.feed;

import d.p.f_2;

import g.a0.d.k_2;

/**
 * Created each time the initial load fails; the data source keeps only the latest.
 */
public final class RetryRequest {
	public RetryRequest(f_2.e_2<Integer> params, f_2.c_2<Integer, Object> callback) {
		k_2.e(params, "params");
		k_2.e(callback, "callback");
	}
}
