/*
 * A plain mutable holder whose package-private fields are set and read directly.
 */
package com.miritix.rebeccamalope;

/**
 * The tags read from an audio file. A tag the file does not hold is null.
 */
class TrackDetails {
    String title;
    String artist;
    String album;
    String year;
}
