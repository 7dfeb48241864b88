package com.cyrino.chromecast.adapter;

import com.cyrino.chromecast.functions.StorageUtils;

import java.io.File;

/**
 * A media file row: its key (the name hash), its name, a date text and its path. The size is
 * read from the file at the path.
 */
public class MediaEntry
{
    private String key;
    private String name;
    private String date;
    private String path;

    public MediaEntry(String key, String name, String date, String path)
    {
        this.key = key;
        this.name = name;
        this.date = date;
        this.path = path;
    }

    public String getName()
    {
        return name;
    }

    public String getDate()
    {
        return date;
    }

    public String getSize()
    {
        File file = new File(path);
        return file.isFile() ? StorageUtils.formatSize(file.length()) : "";
    }

    public String getPath()
    {
        return path;
    }
}
