package com.cyrino.chromecast.adapter;

/**
 * A subtitle file found on a page: its name, address and the headers and user agent needed to
 * fetch it.
 */
public class SubtitleInfo
{
    private String name;
    private String url;
    private String headers;
    private String userAgent;

    public SubtitleInfo(String name, String url, String headers, String userAgent)
    {
        this.name = name;
        this.url = url;
        this.headers = headers;
        this.userAgent = userAgent;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    public String getHeaders()
    {
        return headers;
    }

    public String getUserAgent()
    {
        return userAgent;
    }
}
