/*
 * Plain holder for one song's title, artist, small and large image URLs and a time string, with
 * public, mutable fields.
 */
package com.melnetor.mfc3f9d97e;

public class Song {
    public String title;
    public String artist;
    public String imageUrl;
    public String bigImageUrl;
    public String time;

    public Song(String title, String artist, String imageUrl, String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
        this.time = time;
    }
}
