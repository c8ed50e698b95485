/*
 * Builds FeedViewModel instances for a ViewModelProvider from the given KeyStorage and
 * WallpaperRepository, and rejects any other class with IllegalArgumentException.
 */
package com.ixveren.callscreenzvon.feed;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ixveren.callscreenzvon.data.repository.KeyStorage;
import com.ixveren.callscreenzvon.repository.WallpaperRepository;

public final class WallpaperViewModelFactory implements ViewModelProvider.Factory {
    private final KeyStorage keyStorage;
    private final WallpaperRepository repository;

    public WallpaperViewModelFactory(KeyStorage store, WallpaperRepository repository) {
        this.keyStorage = store;
        this.repository = repository;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom is true for FeedViewModel and its supertypes, so a request for
        // ViewModel itself also yields a FeedViewModel.
        if(modelClass.isAssignableFrom(FeedViewModel.class)) {
            return (T) new FeedViewModel(this.keyStorage, this.repository);
        }
        throw new IllegalArgumentException("Unknown View Model Class");
    }
}
