package com.ixveren.callscreenzvon.data.models;

/** Status of loading data */
public enum Status {

    /** Data is loading */
    LOADING,

    /** Loading failed */
    ERROR,

    /** Data is loaded */
    SUCCESS,

    /** Everything is loaded */
    LOADED_ALL
}
