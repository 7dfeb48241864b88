package com.cyrino.chromecast.adapter;

/**
 * A visited page: number, name (page title), description, date and address.
 */
public class WebHistoryItem
{
    private String no;
    private String name;
    private String description;
    private String date;
    private String webUrl;

    public WebHistoryItem(String no, String name, String description, String date, String webUrl)
    {
        this.no = no;
        this.name = name;
        this.description = description;
        this.date = date;
        this.webUrl = webUrl;
    }

    public String getWebHistoryNo()
    {
        return no;
    }

    public String getWebHistoryName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getWebHistoryDate()
    {
        return date;
    }

    public String getWebUrl()
    {
        return webUrl;
    }

    // Row texts of the history list, in the order of the constructor values.
    public String getTitle()
    {
        return no;
    }

    public String getHost()
    {
        return name;
    }

    public String getPath()
    {
        return description;
    }

    public String getDate()
    {
        return date;
    }

    public String getCount()
    {
        return webUrl;
    }
}
