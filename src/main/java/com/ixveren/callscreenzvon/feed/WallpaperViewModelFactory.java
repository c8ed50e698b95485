package com.ixveren.callscreenzvon.feed;

import androidx.lifecycle.y;
import androidx.lifecycle.z;

import com.ixveren.callscreenzvon.repository.PreferenceStore;
import com.ixveren.callscreenzvon.repository.WallpaperRepository;

import g.a0.d.k_2;

/**
 * Creates only FeedViewModel, giving each instance the same store and repository.
 */
public final class WallpaperViewModelFactory implements z.b {
    private final PreferenceStore keyStorage;
    private final WallpaperRepository repository;

    public WallpaperViewModelFactory(PreferenceStore store, WallpaperRepository repository) {
        k_2.e(store, "keyStorage");
        k_2.e(repository, "repository");
        this.keyStorage = store;
        this.repository = repository;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends y> T a(Class<T> modelClass) {
        k_2.e(modelClass, "modelClass");
        // isAssignableFrom also accepts supertypes of FeedViewModel, which still get a
        // FeedViewModel. Any other class throws.
        if(modelClass.isAssignableFrom(FeedViewModel.class)) {
            return (T) new FeedViewModel(this.keyStorage, this.repository);
        }
        throw new IllegalArgumentException("Unknown View Model Class");
    }
}
