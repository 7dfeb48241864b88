/*
 * Holds one bookmark's five text fields, each with a getter and a setter. BookmarkAdapter reads
 * them to fill a row and to match search text. equals is not overridden, so two items with
 * identical texts are still different entries to the adapter's indexOf.
 */
package com.cyrino.chromecast.adapter;

/**
 * A bookmark: number, name, description, date and address. All fields can be edited.
 */
public class BookmarkItem
{
    /**
     * Text, not a number; the row shows it exactly as stored.
     */
    private String bookmarkNo;
    private String name;
    private String description;
    private String date;
    private String url;

    public BookmarkItem(String bookmarkNo, String name, String description, String date, String url)
    {
        this.bookmarkNo = bookmarkNo;
        this.name = name;
        this.description = description;
        this.date = date;
        this.url = url;
    }

    public String getBookmarkNo()
    {
        return bookmarkNo;
    }

    public void setBookmarkNo(String bookmarkNo)
    {
        this.bookmarkNo = bookmarkNo;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}
