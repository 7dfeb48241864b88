/*
 * Holds one recording's stored fields and exposes them twice: once under their own names, and once
 * under the generic row names a list reads. The generic names point at other fields; for example,
 * getName returns the number and getSize the description. A change to either set of names must
 * keep that mapping. Only the name can change after construction.
 */
package com.cyrino.chromecast.adapter;

/**
 * A finished recording: number, name, description, date, thumbnail file and playlist file (as
 * stored in its info.txt).
 */
public class RecordItem
{
    private String recordNo;
    private String recordName;
    private String description;
    private String recordDate;
    private String thumbPath;
    private String playlistFile;

    public RecordItem(String recordNo, String recordName, String description, String recordDate, String thumbPath, String playlistFile)
    {
        this.recordNo = recordNo;
        this.recordName = recordName;
        this.description = description;
        this.recordDate = recordDate;
        this.thumbPath = thumbPath;
        this.playlistFile = playlistFile;
    }

    public String getRecordNo()
    {
        return recordNo;
    }

    public String getRecordName()
    {
        return recordName;
    }

    public void setRecordName(String recordName)
    {
        this.recordName = recordName;
    }

    public String getDescription()
    {
        return description;
    }

    public String getRecordDate()
    {
        return recordDate;
    }

    public String getPlaylistFile()
    {
        return playlistFile;
    }

    // Row texts of the recordings list; the name is the one searched.
    public String getName()
    {
        // The number, not recordName, is what the row's name slot shows and what a name search
        // matches.
        return recordNo;
    }

    public String getSubtitle()
    {
        return recordName;
    }

    public String getDate()
    {
        return recordDate;
    }

    public String getSize()
    {
        // The description fills the row's size slot; no file size is read.
        return description;
    }

    public String getPath()
    {
        return thumbPath;
    }

    public String getType()
    {
        return playlistFile;
    }
}
