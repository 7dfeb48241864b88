package com.cyrino.chromecast.adapter;

import android.net.Uri;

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

    // Row texts of the history list: the name, the address's host and path, the date and the description.
    public String getTitle()
    {
        return name;
    }

    public String getHost()
    {
        String host = Uri.parse(webUrl).getHost();
        return host != null ? host : "";
    }

    public String getPath()
    {
        String path = Uri.parse(webUrl).getPath();
        return path != null ? path : "";
    }

    public String getDate()
    {
        return date;
    }

    public String getCount()
    {
        return description;
    }
}
