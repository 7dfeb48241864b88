package com.cyrino.chromecast.adapter;

/**
 * A stream found on a page, as listed in the stream dialog: file name, address, request headers
 * (JSON text or ""), user agent, quality label, size in bytes (-1 when unknown), type ("m3u8",
 * "mpd" or null) and the date it was found.
 */
public class DetailEntry
{
    private String name;
    private String url;
    private String headers;
    private String userAgent;
    private String quality;
    private long size;
    private String type;
    private String date;

    public DetailEntry(String name, String url, String headers, String userAgent, String quality, long size, String type, String date)
    {
        this.name = name;
        this.url = url;
        this.headers = headers;
        this.userAgent = userAgent;
        this.quality = quality;
        this.size = size;
        this.type = type;
        this.date = date;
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

    public void setQuality(String quality)
    {
        this.quality = quality;
    }

    public String getType()
    {
        return type;
    }

    public String getDate()
    {
        return date;
    }

    public long getSize()
    {
        return size;
    }

    // Row texts of the stream list, in the order of the constructor values.
    public String getSubtitle()
    {
        return url;
    }

    public String getDescription()
    {
        return headers;
    }

    public String getExtra()
    {
        return userAgent;
    }

    public String getStatus()
    {
        return quality;
    }

    public String getPath()
    {
        return type;
    }
}
