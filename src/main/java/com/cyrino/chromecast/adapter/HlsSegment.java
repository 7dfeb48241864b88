package com.cyrino.chromecast.adapter;

/**
 * One media segment of an HLS playlist: its #EXT-X-KEY line (or null), its #EXTINF line, its
 * address and its media sequence number.
 */
public class HlsSegment
{
    private String keyLine;
    private String extInf;
    private String uri;
    private Integer mediaSequence;

    public HlsSegment(String keyLine, String extInf, String uri, Integer mediaSequence)
    {
        this.keyLine = keyLine;
        this.extInf = extInf;
        this.uri = uri;
        this.mediaSequence = mediaSequence;
    }

    public String getKeyLine()
    {
        return keyLine;
    }

    public String getExtInf()
    {
        return extInf;
    }

    public String getUri()
    {
        return uri;
    }

    public Integer getMediaSequence()
    {
        return mediaSequence;
    }
}
