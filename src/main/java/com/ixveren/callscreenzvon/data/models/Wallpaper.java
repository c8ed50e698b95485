/*
 * Describes one wallpaper: a preview image, a video reference, a single file, an array of layers
 * and a list of files. Gson reads JSON "preview_image" into image and "ref" into video. Each field
 * starts empty rather than null, so a JSON key that is absent leaves an empty value.
 */
package com.ixveren.callscreenzvon.data.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/** A value type to hold all information about wallpaper */
public class Wallpaper implements Serializable {

    @SerializedName("preview_image")
    private final String image;

    @SerializedName("ref")
    private String video;

    private String file;
    private String[] layers;
    private ArrayList<String> files;

    public Wallpaper() {
        image = "";
        video = "";
        file = "";
        layers = new String[0];
        files = new ArrayList<>();
    }

    public final String getFile() {
        return file;
    }

    public final ArrayList<String> getFiles() {
        return files;
    }

    public final String getImage() {
        return image;
    }

    public final String[] getLayers() {
        return layers;
    }

    public final String getVideo() {
        return video;
    }

    /**
     * The setters accept any value, including null, so the empty defaults hold only until one is
     * called.
     */
    public final void setFile(String file) {
        this.file = file;
    }

    public final void setFiles(ArrayList<String> files) {
        this.files = files;
    }

    public final void setLayers(String[] layers) {
        this.layers = layers;
    }

    public final void setVideo(String video) {
        this.video = video;
    }
}
