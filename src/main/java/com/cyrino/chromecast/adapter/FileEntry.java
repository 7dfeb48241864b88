/*
 * Holds one file browser row as five strings that are set in the constructor and read through
 * getters. There are no setters, so a changed file needs a new entry. size is display text rather
 * than a byte count.
 */
package com.cyrino.chromecast.adapter;

/**
 * A file browser row. type is "File", "Directory" or "Up".
 */
public class FileEntry
{
    private String size;
    private String name;
    private String fileName;
    private String path;
    private String type;

    public FileEntry(String size, String name, String fileName, String path, String type)
    {
        this.size = size;
        this.name = name;
        this.fileName = fileName;
        this.path = path;
        this.type = type;
    }

    public String getSize()
    {
        return size;
    }

    public String getName()
    {
        return name;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getPath()
    {
        return path;
    }

    public String getType()
    {
        return type;
    }
}
