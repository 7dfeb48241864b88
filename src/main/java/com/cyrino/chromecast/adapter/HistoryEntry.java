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

    // Row texts of the history list: the name, the description, no size (none is kept) and the page address.
    public String getTitle()
    {
        return name;
    }

    public String getSubtitle()
    {
        return description;
    }

    public String getSize()
    {
        return "";
    }

    public String getType()
    {
        return webUrl;
    }
}
