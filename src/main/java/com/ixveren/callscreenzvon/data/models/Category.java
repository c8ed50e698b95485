/*
 * Holds one category's title, reference and a changeable type number; title and ref start empty
 * and type starts at 6, and only type has a setter.
 */
package com.ixveren.callscreenzvon.data.models;

import java.io.Serializable;

/** A value type to hold all information about category */
public final class Category implements Serializable {
    private final String title;
    private final String ref;
    private int type;

    public Category() {
        title = "";
        ref = "";
        type = 6;
    }

    public final String getRef() {
        return ref;
    }

    public final String getTitle() {
        return title;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int value) {
        type = value;
    }
}
