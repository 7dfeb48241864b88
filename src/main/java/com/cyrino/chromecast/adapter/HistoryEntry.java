package com.cyrino.chromecast.adapter;

/**
 * A media history entry: number, name, description, date and the page address it was found on.
 */
public class HistoryEntry
{
    private String no;
    private String name;
    private String description;
    private String date;
    private String webUrl;

    public HistoryEntry(String no, String name, String description, String date, String webUrl)
    {
        this.no = no;
        this.name = name;
        this.description = description;
        this.date = date;
        this.webUrl = webUrl;
    }

    public String getNo()
    {
        return no;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getDate()
    {
        return date;
    }

    public String getWebUrl()
    {
        return webUrl;
    }

    // Row texts of the history list; the number is the one not searched.
    public String getTitle()
    {
        return no;
    }

    public String getSubtitle()
    {
        return name;
    }

    public String getSize()
    {
        return description;
    }

    public String getType()
    {
        return webUrl;
    }
}
