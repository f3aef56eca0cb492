package com.ixvira.mchennyemclyavirgem;

import java.io.Serializable;

/**
 * One track of an expanded playlist.
 */
public class AudioItem implements Serializable {
    final String title;
    final String description;
    /** the track's URL */
    final String path;
    final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
