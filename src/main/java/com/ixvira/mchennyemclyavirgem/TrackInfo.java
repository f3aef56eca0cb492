package com.ixvira.mchennyemclyavirgem;

/**
 * Tags read from a track's file; a tag the file lacks is null.
 */
public class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String genre;
}
