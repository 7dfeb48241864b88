package com.cyrino.chromecast.adapter;

/**
 * An audio file row of the audio tab; it has the shape of a MediaEntry.
 */
public class AudioItem extends MediaEntry
{
    public AudioItem(String key, String name, String date, String path)
    {
        super(key, name, date, path);
    }
}
