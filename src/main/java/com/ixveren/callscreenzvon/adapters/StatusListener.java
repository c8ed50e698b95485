package com.ixveren.callscreenzvon.adapters;

import com.ixveren.callscreenzvon.data.models.Status;

import androidx.paging.PagedList;

/**
 * Receives new list data and loading Status changes, and releases the native ads of the list.
 */
public interface StatusListener {

  /** Notifies about data ready to show */
  void onItemsChanged(PagedList<Object> list);

  /** Notifies about loading status has been changed */
  void onStatusChanged(Status status);

  void releaseAds();
}
