package com.ixveren.callscreenzvon.screens.preview

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The page the preview pager shows; each PreviewFragment downloads when it is its own. */
class SharedViewModel : ViewModel() {
    val position = MutableLiveData<Int>()
}
